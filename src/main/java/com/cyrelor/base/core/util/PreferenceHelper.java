/*
 * Reads boolean settings from the default shared preferences by key, with each getter naming one
 * key. A listener keeps the four notification-kind switches on a settings screen in step with the
 * "all" switch. The getters only read; the values are written by the settings screen and by the
 * listener's setChecked calls.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

/**
 * The user's settings, written by the settings screen (res/xml/pref_general.xml) to the default
 * shared preferences. Every setting is on until the user turns it off.
 */
public class PreferenceHelper
{
	/**
	 * These keys must match the keys of the preferences in the settings XML, or the getters only
	 * ever read the default.
	 */
	private static final String KEY_SOUND = "pref_sound";
	private static final String KEY_NOTIFICATIONS_ALL = "pref_notifications_all";
	private static final String KEY_NOTIFICATIONS_REMOTE = "pref_notifications_remote";
	private static final String KEY_NOTIFICATIONS_ONBOARDING = "pref_notifications_onboarding";
	private static final String KEY_NOTIFICATIONS_CONTINUE = "pref_notifications_continue";
	private static final String KEY_NOTIFICATIONS_DOWNLOAD = "pref_notifications_download";
	private static final String KEY_NOTIFICATIONS_VIBRATE = "pref_notifications_vibrate";
	private static final String KEY_NOTIFICATIONS_SOUND = "pref_notifications_sound";
	
	/**
	 * The kinds of notification that "all" turns on and off together.
	 */
	private static final String[] NOTIFICATION_KINDS = {
			KEY_NOTIFICATIONS_REMOTE,
			KEY_NOTIFICATIONS_ONBOARDING,
			KEY_NOTIFICATIONS_CONTINUE,
			KEY_NOTIFICATIONS_DOWNLOAD
	};
	
	private static boolean isEnabled(Context context, String key)
	{
		// The default of true is what makes an unset key, as on first launch, read as on.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
	
	public static boolean isSoundEnabled(Context context)
	{
		return isEnabled(context, KEY_SOUND);
	}
	
	public static boolean isAllNotificationsEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_ALL);
	}
	
	public static boolean isRemoteNotificationsEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_REMOTE);
	}
	
	public static boolean isOnboardingNotificationsEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_ONBOARDING);
	}
	
	public static boolean isContinueNotificationsEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_CONTINUE);
	}
	
	public static boolean isDownloadNotificationsEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_DOWNLOAD);
	}
	
	public static boolean isVibrationEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_VIBRATE);
	}
	
	public static boolean isNotificationSoundEnabled(Context context)
	{
		return isEnabled(context, KEY_NOTIFICATIONS_SOUND);
	}
	
	/**
	 * Keeps the switches of the notification kinds in step with "all": switching "all" off or on
	 * switches each of them the same way. It listens to the "all" switch of the screen it is
	 * built with.
	 */
	public static class NotificationPreferenceListener implements Preference.OnPreferenceChangeListener
	{
		private final PreferenceScreen screen;
		
		public NotificationPreferenceListener(PreferenceScreen screen)
		{
			this.screen = screen;
			
			// findPreference gives null when the screen has no such key, and then nothing is
			// listened to.
			Preference all = screen.findPreference(KEY_NOTIFICATIONS_ALL);
			
			if (all != null)
			{
				all.setOnPreferenceChangeListener(this);
			}
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// A switch preference hands its new state as a Boolean; the cast fails for any other
			// value type.
			boolean enabled = (Boolean) newValue;
			
			for (String key : NOTIFICATION_KINDS)
			{
				// Kinds missing from the screen, or not shown as two-state switches, are skipped.
				Preference kind = screen.findPreference(key);
				
				// setChecked changes the switch and stores its value, so the getters above see the
				// new state; vibration and sound are not in the list and keep their own values.
				if (kind instanceof TwoStatePreference)
				{
					((TwoStatePreference) kind).setChecked(enabled);
				}
			}
			
			// the "all" switch itself takes the new value
			return true;
		}
	}
}
