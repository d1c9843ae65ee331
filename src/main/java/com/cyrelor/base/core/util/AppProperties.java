/*
 * Loads key=value settings from a properties asset once at construction and serves them through
 * typed getters, each a lookup of one fixed key. String getters return null for absent keys; the
 * boolean ones read only a case-insensitive "true" as true; a few map the word None to null; the
 * in-app purchase prefixes are gathered from every key sharing one prefix and cached.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Class to read and access App Properties.
 * 
 * The properties are read from assets/FlavorConfig.properties.
 */
public class AppProperties
{
	/**
	 * Filled once by the constructor and not written after.
	 */
	private Properties properties = new Properties();
	/**
	 * Cache for getIapPrefixes(); empty until a call finds a matching key.
	 */
	private List<String> iapProductIds = new ArrayList<String>();
	
	public class AppPropertiesException extends RuntimeException
	{
		String message;
		
		public AppPropertiesException(String message)
		{
			super(message);
			this.message = message;
		}
	}
	
	/**
	 * Loads the properties; throws AppPropertiesException if they can't be read.
	 */
	public AppProperties(Context context)
	{
		try
		{
			// Failure to open or parse ends construction with AppPropertiesException, so no
			// instance exists without loaded properties.
			InputStream configFile = context.getAssets().open("FlavorConfig.properties");
			properties.load(configFile);
			configFile.close();
		}
		catch (IOException e)
		{
			String errorMessage = "Failed to load FlavorConfig.properties for this build!";
			Log.e("AppProperties", e.toString());
			throw new AppPropertiesException(errorMessage);
		}
	}

	/**
	 * Return the property value as a String.
	 */
	public String getString(String name)
	{
		return properties.getProperty(name);
	}

	/**
	 * Return the property value as a Boolean, otherwise FALSE.
	 */
	public Boolean getBoolean(String name)
	{
		// Any other value, such as yes or 1, and a missing key both give false.
		String value = getString(name);

		if (value != null && value.equalsIgnoreCase("true"))
		{
			return true;
		}

		return false;
	}

	public String getAppCode()
	{
		return getString("APP_CODE");
	}

	public String getAppName()
	{
		return getString("APP_NAME");
	}

	public String getAppStoreUrl()
	{
		return getString("APP_STORE_URL");
	}

	public String getRootId()
	{
		return getString("ROOT_ID");
	}

	public String getRootType()
	{
		return getString("ROOT_TYPE");
	}

	public String getSubscriptionTitle()
	{
		return getString("SUBSCRIPTION_TITLE");
	}

	public String getIntroId()
	{
		return getString("INTRO_ID");
	}

	public String getSupportEmail()
	{
		String value = getString("SUPPORT_EMAIL");
		// Only the exact word None maps to null here; other casings pass through.
		value = value.equals("None") ? null : value;
		return value;
	}

	public String getTermsOfService()
	{
		String value = getString("TERMS_OF_SERVICE");
		// A missing key and None in any casing both come back as null.
		value = (value == null || value.equalsIgnoreCase("None")) ? null : value;
		return value;
	}

	public String getPrivacyPolicy()
	{
		String value = getString("PRIVACY_POLICY");
		value = (value == null || value.equalsIgnoreCase("None")) ? null : value;
		return value;
	}

	public String getGcmNotificationToken()
	{
		return getString("GCM_NOTIFICATION_TOKEN");
	}

	public String getGcmSenderId()
	{
		return getString("GCM_SENDER_ID");
	}

	public String getShelfName()
	{
		return getString("SHELF_NAME");
	}

	public String getDefaultNotificationMessage()
	{
		return getString("DEFAULT_NOTIFICATION_MESSAGE");
	}

	public String getSearchId()
	{
		return getString("SEARCH_ID");
	}

	public String getFlurryApiKey()
	{
		return getString("FLURRY_API_KEY");
	}
	
	public String getGoogleAnalyticsTrackingId()
	{
		return getString("GOOGLE_ANALYTICS_TRACKING_ID");
	}
	
	public String getAppsFlyerApiKey()
	{
		return getString("APPSFLYER_API_KEY");
	}

	public String getFontPrimaryNormal()
	{
		return getString("FONT_PRIMARY_NORMAL");
	}

	public String getFontPrimaryBold()
	{
		return getString("FONT_PRIMARY_BOLD");
	}

	public String getFontSecondaryNormal()
	{
		return getString("FONT_SECONDARY_NORMAL");
	}

	public String getFontSecondaryBold()
	{
		return getString("FONT_SECONDARY_BOLD");
	}

	public List<String> getIapPrefixes()
	{
		// Keys are scanned only while the cache is empty, so with no IAP_PREFIX_ key each call
		// scans again; the order follows the set from stringPropertyNames(), whose order is not
		// defined.
		if (iapProductIds.isEmpty())
		{
			for (String key : properties.stringPropertyNames())
			{
				if (key.startsWith("IAP_PREFIX_"))
				{
					iapProductIds.add(getString(key));
				}
			}
		}

		// Callers get the cached list itself, so changes they make are seen by later calls.
		return iapProductIds;
	}

	public Boolean getWaitSpinnerUsesSystemDefault()
	{
		return getBoolean("WAIT_SPINNER_USES_SYSTEM_DEFAULT");
	}

	public Boolean getHasOnboarding()
	{
		return getBoolean("HAS_ONBOARDING");
	}

	public Boolean getShareUsesAppStoreUrl()
	{
		return getBoolean("SHARE_USES_APP_STORE_URL");
	}

	public Boolean getListViewOnly()
	{
		return getBoolean("LIST_VIEW_ONLY");
	}

	public int getSubscriptionLimit()
	{
		// A missing key gives 0; a value that is not a whole number makes parseInt throw
		// NumberFormatException.
		return (getString("SUBSCRIPTION_LIMIT") != null) ? Integer.parseInt(getString("SUBSCRIPTION_LIMIT")) : 0;
	}

	public boolean isSubscriptionEnabled()
	{
		return getBoolean("SUBSCRIPTION_ENABLED");
	}

	public String getSubscriptionSku()
	{
		return getString("SUBSCRIPTION_SKU");
	}
}
