/*
 * Hosts the collection screen and, on creation, starts crash reporting and, when checkPlayServices
 * passes, the token registration service. A local broadcast receiver for the
 * "registrationComplete" action is kept registered while the activity is in the foreground.
 * onCreate and onResume both register it through registerReceiverOnce. onPause unregisters it and
 * clears the flag, so each pause and resume cycle registers it once.
 */
package com.cyrelor.reader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.CollectionActivity;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends CollectionActivity {

  private static final String TAG = MainActivity.class.getName();

  /**
   * Tracks whether registrationReceiver is registered, so onCreate and onResume can both call
   * registerReceiverOnce without registering it twice.
   */
  private AtomicBoolean receiverRegistered = new AtomicBoolean();

  private BroadcastReceiver registrationReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Crash reporting is started each time this activity is created, before the receiver and the
    // service are set up.
    Fabric.with(this, new Crashlytics());

    registrationReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

        // Runs when the local "registrationComplete" action is broadcast and reads the stored
        // sentTokenToServer flag, with false as the default.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        pref.getBoolean("sentTokenToServer", false);
      }
    };

    registerReceiverOnce();

    // The registration service is started only when checkPlayServices returns true.
    if (checkPlayServices()) {
      Intent intent = new Intent(this, RegistrationIntentService.class);
      startService(intent);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    registerReceiverOnce();
  }

  @Override
  protected void onPause() {
    // Pairs with the registration in onResume; the flag is cleared afterwards so the next onResume
    // registers the receiver again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    receiverRegistered.set(false);
    super.onPause();
  }

  /**
   * Registers with the in-process LocalBroadcastManager only while the flag is false, because
   * onCreate is followed by onResume and would otherwise add the receiver twice.
   */
  private void registerReceiverOnce() {

    if (!receiverRegistered.get()) {
      LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter(
          "registrationComplete"));
      receiverRegistered.set(true);
    }
  }

}
