/*
 * Sends analytics events to Flurry with its logging off; each activity start initialises the agent
 * with the key from app properties, turns location reporting off and opens a session, and each
 * stop ends it.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.cyrelor.base.Application;

import java.util.HashMap;

public class FlurryTracker implements Analytics.AnalyticsListener
{
	public FlurryTracker()
	{
		FlurryAgent.setLogEnabled(false);
	}
	
	@Override
	public void trackEvent(String event, HashMap<String, String> properties)
	{
		FlurryAgent.logEvent(event, properties);
	}
	
	@Override
	public void onActivityStart(Activity activity)
	{
		FlurryAgent.init(activity, Application.appProperties.getFlurryApiKey());
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(activity);
	}
	
	@Override
	public void onActivityStop(Activity activity)
	{
		FlurryAgent.onEndSession(activity);
	}

}
