/*
 * Shows one work in a WorkFragment inside the drawer layout, taking the work id from an "id" extra
 * or from a view link's path. On a restore, the fragment already in R.id.work is reused. On a
 * fresh start, a found id is tracked and a new fragment replaces the container, while links that
 * yield no id open the collection screen and close this one. Results for request code 42 go to the
 * fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;

import java.util.List;

public class WorkActivity extends DrawerActivity {
	private WorkFragment fragment;

	public static Intent newIntent(Context context, String id) {
		Intent intent = new Intent(context, WorkActivity.class);
		intent.putExtra("id", id);
		return intent;
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initDrawer(savedInstanceState, R.layout.activity_work);

		FragmentManager fragmentManager = getFragmentManager();
		String id = null;
		if (savedInstanceState != null) {
			fragment = (WorkFragment) fragmentManager.findFragmentById(R.id.work);
		} else {
			Intent i = getIntent();
			String action = i.getAction();
			Uri uri = i.getData();

			if (i.getStringExtra("id") != null) {
				id = i.getStringExtra("id");
			} else if(Intent.ACTION_VIEW.equals(action) && uri != null) {
				List<String> segments = uri.getPathSegments();
				// The segment count picks the id. Two or four segments use the second one (/a/123
				// gives 123). One or three use the first, unless it is motion-books, and any other
				// count opens the collection.
				switch (segments.size()) {
				case 4:
				case 2:
					id = segments.get(1);
					break;

				case 3:
				case 1:
					if ("motion-books".equals(segments.get(0))) {
						startActivity(CollectionActivity.createIntent(this));
					} else {
						id = segments.get(0);
					}
					break;

				default:
					startActivity(CollectionActivity.createIntent(this));
				}
			} else {
				startActivity(CollectionActivity.createIntent(this));
			}

			if (id != null) {
				Analytics.getInstance().trackWork(id, i);
				fragment = WorkFragment.newInstance(id);
				fragmentManager.beginTransaction()
							.replace(R.id.work, fragment)
							.commit();
			} else {
				// redirected to the store: this screen has nothing to show
				finish();
		}
	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createMenu(menu, R.menu.work, R.menu.work_debug);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 42 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
