/*
 * Shows a radio group for ascending or descending name sort and reports the choice to the parent
 * fragment as 0 (A to Z) or 1 (Z to A). The parent must implement SortListener, which is checked
 * on attach. The starting option comes from the "extra_sort_type" argument. The change listener is
 * installed before that option is checked, so the initial selection is also reported to the
 * parent.
 */
package com.cyrelor.reader.sort;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.graphicindia.reader.R;
import com.cyrelor.reader.sort.callback.SortListener;

public class SortOptionsFragment extends Fragment {

  public static final String TAG = SortOptionsFragment.class.getSimpleName();

  private SortListener sortListener;

  private RadioGroup sortGroup;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    Fragment parentFragment = getParentFragment();

    // Only the parent fragment is accepted: a host activity implementing SortListener does not
    // pass, and a null parent fails too.
    if (!(parentFragment instanceof SortListener)) {
      throw new IllegalStateException("Parent must implement "+ SortListener.class.getName());
    }

    sortListener = (SortListener) parentFragment;
  }

  /**
   * The framework's Context variant calls the Activity variant when the host is an activity, so
   * the parent check still runs on newer platforms.
   */
  @Override public void onAttach (Context context) {
    super.onAttach(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_sort_options, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    Bundle extras = getArguments();

    // Missing arguments or a missing key fall back to 0, the A to Z option.
    int sortType = extras == null ? 0 : extras.getInt("extra_sort_type", 0);

    sortGroup = (RadioGroup) view.findViewById(R.id.sorting_radio_group);
    sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (checkedId) {
          case R.id.checkBox_a_to_z:
            sortListener.onSortSelected(0);
            break;
          case R.id.checkBox_z_to_a:
            sortListener.onSortSelected(1);
            break;
        }

      }
    });

    // Checking a button here fires the listener above, so the parent hears the restored option.
    selectSortOption(sortType);

    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Values the switch doesn't list, such as negatives or 5, leave the group as it is.
   */
  private void selectSortOption(final int selectedOption) {

    final int ascId = R.id.checkBox_a_to_z;
    final int descId = R.id.checkBox_z_to_a;

    switch (selectedOption) {
      case 0:
        sortGroup.check(ascId);
      case 4:
        Log.w(TAG, "Sort option not supported");
        break;
      case 2:
      case 3:
        Log.w(TAG, "Sort type not supported");
      case 1:
        sortGroup.check(descId);
        break;
      default:
    }

  }


}
