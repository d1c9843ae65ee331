/*
 * Collects app events in one process-wide instance and passes each one to a list of tracker
 * listeners. initialize fills the list once, and start and stop switch delivery on and off. Each
 * public track or log method only names an event and its property pairs and funnels into
 * trackEvent. trackEvent adds the current experiment treatments and forwards one property map to
 * every listener. Activity start and stop calls go straight to the listeners, and per-work page
 * sets feed the pages_viewed count of page events until clearWork drops them.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.cyrelor.base.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide analytics agent. Each event is built here once, as a name and a map of properties,
 * and handed on to every tracker (Flurry, Google Analytics and AppsFlyer).
 * 
 * Events reach the trackers only between start and stop.
 */
public class Analytics
{
	private static final String TAG = "Analytics";
	
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static Analytics instance;
	
	/**
	 * One analytics service. The trackers receive every event and the activity starts and stops.
	 */
	public interface AnalyticsListener
	{
		void trackEvent(String event, HashMap<String, String> properties);
		
		void onActivityStart(Activity activity);
		
		void onActivityStop(Activity activity);
	}
	
	/**
	 * Filled only by initialize; until then trackEvent and the activity callbacks reach no one.
	 */
	private final List<AnalyticsListener> listeners = new ArrayList<AnalyticsListener>();
	/**
	 * Treatment of each experiment this device takes part in, sent with every event.
	 */
	private final HashMap<String, String> experiments = new HashMap<String, String>();
	/**
	 * Pages viewed of each work, dropped again when the work is cleared.
	 */
	private final HashMap<String, HashSet<String>> viewedPages = new HashMap<String, HashSet<String>>();
	/**
	 * Gates trackEvent only; onActivityStart and onActivityStop reach the listeners whether or not
	 * started is set.
	 */
	private boolean started = false;
	
	/**
	 * Creates the trackers from the configured keys. Application.appProperties must be loaded
	 * first.
	 */
	public static synchronized void initialize()
	{
		Analytics analytics = getInstance();
		
		// The isEmpty check keeps a repeated initialize from adding a second set of trackers.
		if (analytics.listeners.isEmpty())
		{
			analytics.listeners.add(new FlurryTracker());
			analytics.listeners.add(new GoogleAnalyticsTracker());
			analytics.listeners.add(new AppsFlyerTracker(Application.getContext()));
		}
	}
	
	/**
	 * Before initialize the agent has no trackers, so events are dropped.
	 */
	public static synchronized Analytics getInstance()
	{
		if (instance == null)
		{
			instance = new Analytics();
		}
		
		return instance;
	}
	
	public synchronized void start()
	{
		// started is set before the event, so App Started itself is delivered.
		started = true;
		trackEvent("App Started");
	}
	
	public synchronized void stop()
	{
		// The event is sent before started is cleared, so App Stopped is still delivered.
		trackEvent("App Stopped");
		started = false;
	}
	
	public synchronized void onActivityStart(Activity activity)
	{
		for (AnalyticsListener listener : listeners)
		{
			listener.onActivityStart(activity);
		}
	}
	
	public synchronized void onActivityStop(Activity activity)
	{
		for (AnalyticsListener listener : listeners)
		{
			listener.onActivityStop(activity);
		}
	}
	
	public synchronized void setExperiment(String experiment, String treatment)
	{
		// A later call for the same experiment replaces its treatment, and every event after that
		// carries the new value.
		experiments.put(experiment, treatment);
	}
	
	/**
	 * Forgets what was recorded for a work, e.g. once it is deleted.
	 */
	public synchronized void clearWork(String workId)
	{
		// The next page event for this work starts its pages_viewed count from 1 again.
		viewedPages.remove(workId);
	}
	
	// app
	
	public void onBackPressed()
	{
		trackEvent("Back Pressed");
	}
	
	public void onTrimMemory(int heapSize)
	{
		trackEvent("Low Memory", "heap_size", String.valueOf(heapSize));
	}
	
	public void trackOrientation(int orientation)
	{
		trackEvent("Orientation Changed", "orientation", String.valueOf(orientation));
	}
	
	public void trackNotification(String source, String itemId, String type)
	{
		trackEvent("Notification Shown", "source", source, "item_id", itemId, "type", type);
	}
	
	public void logError(String error, Throwable throwable)
	{
		// A null throwable leaves out the message property, since trackEvent drops pairs with a
		// null value.
		trackEvent("Error", "error", error, "message", throwable != null ? throwable.toString() : null);
	}
	
	// about and settings
	
	public void logAboutShown()
	{
		trackEvent("About Shown");
	}
	
	public void logFeedbackClicked()
	{
		trackEvent("Feedback Clicked");
	}
	
	public void logRateClicked()
	{
		trackEvent("Rate Clicked");
	}
	
	public void logTermsOfServiceClicked()
	{
		trackEvent("Terms Of Service Clicked");
	}
	
	public void logPrivacyPolicyClicked()
	{
		trackEvent("Privacy Policy Clicked");
	}
	
	public void logAcknowledgementsClicked()
	{
		trackEvent("Acknowledgements Clicked");
	}
	
	public void trackSettings()
	{
		trackEvent("Settings Opened");
	}
	
	// account
	
	public void trackSignUp(String userId)
	{
		trackEvent("Sign Up", "user_id", userId);
	}
	
	public void trackSignUpShown(String workId)
	{
		trackEvent("Sign Up Shown", "work_id", workId);
	}
	
	public void trackSignUpYes()
	{
		trackEvent("Sign Up Yes");
	}
	
	public void trackSignUpNo()
	{
		trackEvent("Sign Up No");
	}
	
	public void trackSignUpLater()
	{
		trackEvent("Sign Up Later");
	}
	
	// browsing
	
	public void trackCollection(String collectionId, Intent intent)
	{
		trackCollection(collectionId, source(intent));
	}
	
	public void trackCollection(String collectionId, String source)
	{
		trackEvent("Collection Opened", "collection_id", collectionId, "source", source);
	}
	
	public void trackCategory(String categoryId, Intent intent)
	{
		trackCategory(categoryId, source(intent));
	}
	
	public void trackCategory(String categoryId, String source)
	{
		trackEvent("Category Opened", "category_id", categoryId, "source", source);
	}
	
	public void trackSeriesOpened(String seriesId)
	{
		// A null intent makes source null, so the event goes out without a source property.
		trackSeriesOpened(seriesId, null);
	}
	
	public void trackSeriesOpened(String seriesId, Intent intent)
	{
		trackEvent("Series Opened", "series_id", seriesId, "source", source(intent));
	}
	
	public void trackWork(String workId, Intent intent)
	{
		trackEvent("Work Shown", "work_id", workId, "source", source(intent));
	}
	
	public void trackVideo(String videoId)
	{
		trackEvent("Video Shown", "video_id", videoId);
	}
	
	public void trackVideoStarted(String videoId)
	{
		trackEvent("Video Started", "video_id", videoId);
	}
	
	public void trackVideoStopped(String videoId)
	{
		trackEvent("Video Stopped", "video_id", videoId);
	}
	
	public void trackItemSelected(String itemId, String type)
	{
		trackEvent("Item Selected", "item_id", itemId, "type", type);
	}
	
	public void trackSearch()
	{
		trackEvent("Search Opened");
	}
	
	public void trackSearch(String query)
	{
		trackEvent("Search", "query", query);
	}
	
	public void trackSearchFailed(String query, String message)
	{
		trackEvent("Search Failed", "query", query, "message", message);
	}
	
	// work
	
	public void trackCoverClick(String workId)
	{
		trackEvent("Cover Clicked", "work_id", workId);
	}
	
	public void trackPreviewClick(String workId)
	{
		trackEvent("Preview Clicked", "work_id", workId);
	}
	
	public void trackSeriesClick(String workId, String seriesId)
	{
		trackEvent("Series Clicked", "work_id", workId, "series_id", seriesId);
	}
	
	public void trackRelatedWorkClicked(String workId, String fromWorkId)
	{
		trackEvent("Related Work Clicked", "work_id", workId, "from_work_id", fromWorkId);
	}
	
	public void trackPurchaseStarted(String workId)
	{
		trackEvent("Purchase Started", "work_id", workId);
	}
	
	public void trackReadStarted(String workId)
	{
		trackEvent("Read Started", "work_id", workId);
	}
	
	public void trackUpdatePrompted(String workId)
	{
		trackEvent("Update Prompted", "work_id", workId);
	}
	
	public void trackReadAfterUpdate(String workId)
	{
		trackEvent("Read After Update", "work_id", workId);
	}
	
	/**
	 * The update was accepted: its download starts.
	 */
	public void trackUpdateDownloadStarted(String workId)
	{
		trackEvent("Update Download Started", "work_id", workId);
	}
	
	public void trackRemoveClicked(String workId)
	{
		trackEvent("Remove Clicked", "work_id", workId);
	}
	
	public void trackWorkDeleted(String workId)
	{
		trackEvent("Work Deleted", "work_id", workId);
	}
	
	public void trackItemDeleted(String itemId)
	{
		trackEvent("Item Deleted", "item_id", itemId);
	}
	
	public void trackWorkOpened(String workId)
	{
		trackEvent("Work Opened", "work_id", workId);
	}
	
	public void trackWorkOpened(String workId, String name)
	{
		trackEvent("Work Opened", "work_id", workId, "name", name);
	}
	
	// downloads
	
	public void trackDownloadCreated(String downloadId)
	{
		// The download events send downloadId under the work_id key.
		trackEvent("Download Created", "work_id", downloadId);
	}
	
	public void trackDownloadStarted(String downloadId)
	{
		trackEvent("Download Started", "work_id", downloadId);
	}
	
	public void trackDownloadCancelled(String downloadId)
	{
		trackEvent("Download Cancelled", "work_id", downloadId);
	}
	
	public void trackDownloadFailed(String downloadId, Throwable throwable)
	{
		trackEvent("Download Failed", "work_id", downloadId, "message", throwable != null ? throwable.toString() : null);
	}
	
	public void trackDownloadCompleted(String downloadId)
	{
		trackEvent("Download Completed", "work_id", downloadId);
	}
	
	// reader
	
	public void logPageView(String workId, String pageId)
	{
		// pages_viewed counts distinct page ids per work: viewing p1, p1 and then p2 reports 1, 1
		// and 2.
		trackEvent("Page Viewed", "work_id", workId, "page_id", pageId, "pages_viewed", String.valueOf(markViewed(workId, pageId)));
	}
	
	public void logPageIndex(String workId, int index)
	{
		// The index goes as a string into the same set as page ids, so logPageView and
		// logPageIndex calls for one work add to one count.
		trackEvent("Page Viewed", "work_id", workId, "page_index", String.valueOf(index), "pages_viewed", String.valueOf(markViewed(workId, String.valueOf(index))));
	}
	
	public void trackControlsShown()
	{
		trackEvent("Controls Shown");
	}
	
	public void trackControlsHidden()
	{
		trackEvent("Controls Hidden");
	}
	
	public void trackShare(String workId, String pageId, Intent intent)
	{
		// target is the package of the intent's explicit component; an intent without one sends no
		// target property.
		ComponentName target = intent != null ? intent.getComponent() : null;
		trackEvent("Share", "work_id", workId, "page_id", pageId, "target", target != null ? target.getPackageName() : null);
	}
	
	public void trackEndPageEntered(String workId)
	{
		trackEvent("End Page Entered", "work_id", workId);
	}
	
	public void trackEndPageExited(String workId)
	{
		trackEvent("End Page Exited", "work_id", workId);
	}
	
	public void trackEndPageExpanded(String workId)
	{
		trackEvent("End Page Expanded", "work_id", workId);
	}
	
	public void trackEndPageCollapsed(String workId)
	{
		trackEvent("End Page Collapsed", "work_id", workId);
	}
	
	/**
	 * Counts the distinct pages viewed of the work, this one included.
	 */
	private synchronized int markViewed(String workId, String page)
	{
		HashSet<String> pages = viewedPages.get(workId);
		
		if (pages == null)
		{
			pages = new HashSet<String>();
			viewedPages.put(workId, pages);
		}
		
		// Adding a page already in the set leaves the size unchanged, so repeat views do not raise
		// the count.
		pages.add(page);
		return pages.size();
	}
	
	/**
	 * Where a screen was opened from: the "source" extra a notification puts on its intent.
	 */
	private static String source(Intent intent)
	{
		return intent != null ? intent.getStringExtra("source") : null;
	}
	
	/**
	 * Hands one event on to every tracker. The arguments after the name are key / value pairs;
	 * pairs with a null value are left out.
	 */
	private synchronized void trackEvent(String event, String... keyValues)
	{
		if (!started)
		{
			return;
		}
		
		// The map starts as a copy of the experiments, so a pair with the same key as an
		// experiment overrides it for this event only.
		HashMap<String, String> properties = new HashMap<String, String>(experiments);
		
		// A trailing key without a value is skipped by the i + 1 bound. Example: ("work_id", "w1",
		// "page_id", null, "x") gives {work_id=w1} plus the experiments.
		for (int i = 0; i + 1 < keyValues.length; i += 2)
		{
			if (keyValues[i + 1] != null)
			{
				properties.put(keyValues[i], keyValues[i + 1]);
			}
		}
		
		Log.d(TAG, event + " " + properties);
		
		// Every listener receives the same map instance for the event.
		for (AnalyticsListener listener : listeners)
		{
			listener.trackEvent(event, properties);
		}
	}
}
