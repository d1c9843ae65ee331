/*
 * Forwards analytics events and activity lifecycle calls to the AppsFlyer library, setting the key
 * from app properties and sending the first tracking call as soon as it is built, so
 * Application.appProperties must be loaded first.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;

import java.util.HashMap;

public class AppsFlyerTracker implements Analytics.AnalyticsListener
{
	private Context context;
	
	public AppsFlyerTracker(Context context)
	{
		this.context = context;
		AppsFlyerLib.setAppsFlyerKey(Application.appProperties.getAppsFlyerApiKey());
		AppsFlyerLib.sendTracking(this.context);
	}
	
	@Override
	public void trackEvent(String event, HashMap<String, String> properties)
	{
		HashMap<String, Object> eventValues = new HashMap<String, Object>();
		
		// A null or empty map becomes an empty value map rather than being passed on.
		if (properties != null && !properties.isEmpty())
		{
			eventValues.putAll(properties);
		}
		
		AppsFlyerLib.trackEvent(context, event, eventValues);		
	}

	@Override
	public void onActivityStart(Activity activity)
	{
		AppsFlyerLib.onActivityResume(activity);
	}

	@Override
	public void onActivityStop(Activity activity)
	{
		AppsFlyerLib.onActivityPause(activity);
	}

}
