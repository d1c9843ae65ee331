package com.cyrelor.base.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;

import java.util.HashMap;
import java.util.Random;

public class VariantStore {

    public static synchronized VariantStore getInstance(Context context) {
        if (instance == null) {
            instance = new VariantStore(context);
        }
        return instance;
    }

    public VariantStore(Context context) {
        // The application context is kept, so the singleton never holds on to an Activity.
        prefs = context.getApplicationContext().getSharedPreferences("VariantData", Context.MODE_PRIVATE);
        // The only experiment that can be picked at random. Other names return null unless they
        // are overridden or already stored.
        experiments.put("comeBack", new String[] {"yes", "no"});
    }

    /**
     * Returns the treatment for a particular experiment using
     * the following rules:
     *
     * 1. If there is a configuration override, always use that.
     * 2. If there is a treatment, reuse the existing treatment.
     * 3. Randomly pick a treatment and remember it.
     *
     * Once the treatment is determined, it is sent to the analytics
     * engine to record the device's particular treatment.
     *
     * @param experiment experiment to get treatment for
     * @return treatment for this experiment
     */
    @SuppressLint("CommitPrefEdits")
    public String getTreatment(String experiment) {

        Log.d(TAG, String.format("getTreatment: experiment=%s", experiment));

        // check  configuration override first
        String treatment = Application.configObservable.appConfig != null &&
                Application.configObservable.appConfig.experimentOverrides != null ?
                Application.configObservable.appConfig.experimentOverrides.get(experiment) :
                null;
        Log.d(TAG, String.format("getTreatment:   override treatment=%s", treatment));

        // Precedence is override, then stored choice, then random pick. An override is never
        // stored, so removing it falls back to the stored or a fresh choice. The random pick is
        // persisted, so a device keeps its treatment.
        if (treatment == null) {
            // get stored treatment if there is one
            treatment = prefs.getString(experiment, null);
            Log.d(TAG, String.format("getTreatment:   existing treatment=%s", treatment));
            if (treatment == null) {
                // choose randomly
                String[] treatments = experiments.get(experiment);
                if (treatments == null) {
                    Log.e(TAG, String.format("getTreatment:   unknown experiment=%s", experiment));
                    return null;
                }
                int index = random.nextInt(treatments.length);
                treatment = treatments[index];
                Log.d(TAG, String.format("getTreatment:   picked=%d, treatment=%s", index, treatment));

                prefs.edit().putString(experiment, treatment).apply();
            }
        }

        // Reported on every call, including overrides.
        Analytics.getInstance().setExperiment(experiment, treatment);
        return treatment;
    }

    /**
     * Returns true if this device should use the experiment.
     *
     * @param experiment experiment to check
     * @return true if experiment is enabled on this device
     */
    public boolean isEnabled(String experiment) {
        // An unknown experiment yields null, which counts as disabled.
        return "yes".equals(getTreatment(experiment));
    }

    private final SharedPreferences prefs;
    private final HashMap<String, String[]> experiments = new HashMap<String, String[]>();

    private final Random random = new Random();

    private static VariantStore instance;

    private static final String TAG = "VariantData";

}
