/*
 * Sends each analytics event to Google Analytics as a screen view named after the event. The
 * tracker needs an Activity, so it is created on the first activity start; events tracked before
 * then are queued and sent in arrival order at that point. Stopping an activity does nothing.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.cyrelor.base.Application;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.LinkedList;

public class GoogleAnalyticsTracker implements Analytics.AnalyticsListener
{
	private Tracker tracker;
	/**
	 * Used only until the tracker exists; it is empty from then on.
	 */
	private LinkedList<Pair<String, HashMap<String, String>>> pendingEvents;
	
	public GoogleAnalyticsTracker()
	{
		tracker = null;
		pendingEvents = new LinkedList<Pair<String,HashMap<String, String>>>();
	}
	
	@Override
	public void trackEvent(String event, HashMap<String, String> properties)
	{
		if (tracker != null)
		{
			// The screen name is set on the shared tracker, so it also applies to hits sent later
			// without a new name.
			tracker.setScreenName(event);
			tracker.send(new HitBuilders.ScreenViewBuilder().setAll(properties).build());
		}
		else
		{
			// queue until the tracker is created on the first activity start
			pendingEvents.add(new Pair<String, HashMap<String, String>>(event, properties));
		}
	}
	
	@Override
	public void onActivityStart(Activity activity)
	{
		if (tracker == null)
		{
			tracker = GoogleAnalytics.getInstance(activity).newTracker(Application.appProperties.getGoogleAnalyticsTrackingId());
			
			for (Pair<String, HashMap<String, String>> event : pendingEvents)
			{
				tracker.setScreenName(event.first);
				tracker.send(new HitBuilders.ScreenViewBuilder().setAll(event.second).build());
			}
			
			pendingEvents.clear();
		}
	}

	@Override
	public void onActivityStop(Activity activity)
	{}

}
