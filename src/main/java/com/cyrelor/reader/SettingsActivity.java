/*
 * Shows the general preferences screen with a toolbar inserted above the list, and restyles every
 * title and summary through FontManager. The toolbar is added in onPostCreate, once the
 * framework's list layout exists, and its navigation button closes the screen. Analytics records
 * the visit once per creation and is told of each start and stop.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.core.util.PreferenceHelper;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	public static Intent newIntent(Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Climbs three parents from the framework's list view to the LinearLayout that holds it.
		// The toolbar goes in at index 0 so it sits above the list.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		AppBarLayout bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.view_toolbar_settings, root, false);
		root.addView(bar, 0);

		Toolbar toolbar = (Toolbar) bar.getChildAt(0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setupPreferences();

		Analytics.getInstance().trackSettings();
	}

	@Override protected void onStart() { super.onStart();Analytics.getInstance().onActivityStart(this); }

	@Override protected void onStop() { super.onStop();Analytics.getInstance().onActivityStop(this);	}

	private void setupPreferences() {
		addPreferencesFromResource(R.xml.pref_general);

		PreferenceScreen screen = getPreferenceScreen();
		// Constructed for its effect on the screen; the instance itself is not kept here.
		new PreferenceHelper.NotificationPreferenceListener(screen);

		// Walks the items of the root adapter. Categories get bold titles and every other
		// preference a regular title; a summary is restyled only when one is set, so a null
		// summary is left alone.
		ListAdapter rootAdapter = screen.getRootAdapter();
		int count = rootAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Preference pref = (Preference) rootAdapter.getItem(i);
			if (pref instanceof PreferenceCategory) {
				pref.setTitle(FontManager.styleBold(pref.getTitle()));
			} else {
				pref.setTitle(FontManager.styleRegular(pref.getTitle()));

				CharSequence summary = pref.getSummary();
				if (summary != null) {
					pref.setSummary(FontManager.styleRegular(summary));
				}
			}
		}
	}

}
