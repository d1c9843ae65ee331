package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;

public class GoogleAnalyticsTracker implements Analytics.AnalyticsListener
{
	private com.google.android.gms.analytics.d tracker;
	/**
	 * Events tracked before the first activity start are kept in order and replayed once the
	 * tracker exists.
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
			tracker.a(event);
			tracker.a(new com.google.android.gms.analytics.b.a_2().a(properties).a());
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
			// Built only once, from the first activity that starts.
			tracker = com.google.android.gms.analytics.a_2.a(activity).a(Application.appProperties.getGoogleAnalyticsTrackingId());
			
			for (Pair<String, HashMap<String, String>> event : pendingEvents)
			{
				tracker.a(event.first);
				tracker.a(new com.google.android.gms.analytics.b.a_2().a(event.second).a());
			}
			
			// Cleared after the replay so no queued event is sent twice.
			pendingEvents.clear();
		}
	}

	@Override
	public void onActivityStop(Activity activity)
	{}

}
