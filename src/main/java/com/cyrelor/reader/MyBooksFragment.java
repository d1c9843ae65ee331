/*
 * Hosts the three My Books list fragments under a TabLayout, keeping all three added to one
 * container and showing only the current one. currentTab comes from saved state, then from the
 * arguments, and is clamped into range. The tab fragments are found by tag or created, then shown
 * or hidden in one transaction. On a tab change the leaving tab first closes its open options,
 * then the shown fragment and the menu visibility switch. The child tabs call back into
 * refreshList and notifyBooksLoaded to get the options menu rebuilt.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * My Books: the tabs On this device, In the cloud and Library, each a list fragment of its own.
 * The subscription-limit dialog opens tab 2, the Library, where subscribed works are removed.
 * Only the current tab is shown and gets the menu's Edit and Sort. The views are built here in
 * code.
 */
public class MyBooksFragment extends Fragment {

    private static final String EXTRA_START_TAB = "extra_start_tab";
    private static final String STATE_CURRENT_TAB = "current_tab";
    /**
     * Tags are indexed like tabs and TAB_TITLES; they let findFragmentByTag recover each tab after
     * recreation.
     */
    private static final String[] TAB_TAGS = {"my_books_device", "my_books_cloud", "my_books_library"};
    private static final String[] TAB_TITLES = {"On this device", "In the cloud", "Library"};

    /**
     * Filled in onCreateView; holds the live fragment for each tab index.
     */
    private final Fragment[] tabs = new Fragment[3];
    private int currentTab;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);

        tabLayout = new TabLayout(getActivity());
        for (String title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        view.addView(tabLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(getActivity());
        // The container needs an id for the fragment transactions to add the tabs into.
        content.setId(android.R.id.tabcontent);
        // A height of 0 with weight 1 lets the content fill what the tab strip leaves.
        view.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Bundle arguments = getArguments();
        // Saved state wins over the start tab argument, so a recreated screen returns to the tab
        // last shown.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, 0);
        } else if (arguments != null) {
            currentTab = arguments.getInt(EXTRA_START_TAB, 0);
        }
        // For example, a start tab of 5 becomes 2 and -1 becomes 0.
        currentTab = Math.max(0, Math.min(currentTab, tabs.length - 1));

        // The tab fragments are restored by the child fragment manager after recreation.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = fm.findFragmentByTag(TAB_TAGS[i]);
            if (tabs[i] == null) {
                // Indices 0, 1 and 2 follow the same order as TAB_TAGS and TAB_TITLES.
                tabs[i] = i == 0 ? new EditableBooksFragment()
                        : i == 1 ? new MyBooksInCloudFragment() : new LibraryFragment();
                transaction.add(android.R.id.tabcontent, tabs[i], TAB_TAGS[i]);
            }
        }
        ((MyBooksListFragment) tabs[0]).setMyBooksFragment(this);
        ((MyBooksInCloudFragment) tabs[1]).setParentFragment(this);
        ((MyBooksListFragment) tabs[2]).setMyBooksFragment(this);
        // The back-references above are set on every view creation, for restored tabs as well as
        // new ones; adding and hiding then go out in a single commit.
        showTab(transaction, currentTab);
        transaction.commit();

        // The tab is selected before the listener is added, so this does not run handleBackPressed
        // or a second transaction.
        tabLayout.getTabAt(currentTab).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Runs while currentTab still names the tab being left, so that tab's open options
                // are closed.
                handleBackPressed();
                currentTab = tab.getPosition();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                showTab(transaction, currentTab);
                transaction.commit();
                updateMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_TAB, currentTab);
    }

    private void showTab(FragmentTransaction transaction, int index) {
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
        }
    }

    /**
     * Menu items reach the current tab only.
     */
    public void updateMenu() {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null) {
                // Hidden tabs keep their fragments, but their menu items stay out of the options
                // menu.
                tabs[i].setMenuVisibility(i == currentTab);
            }
        }
    }

    /**
     * Closes the current tab's sort options if they are open; returns whether it did.
     */
    public boolean handleBackPressed() {
        Fragment tab = tabs[currentTab];
        boolean handled = false;
        if (tab instanceof EditableBooksFragment) {
            handled = ((EditableBooksFragment) tab).hideSortOptionsIfShown();
        } else if (tab instanceof LibraryFragment) {
            // The Library tab closes its overlay rather than sort options.
            handled = ((LibraryFragment) tab).hideOverlayIfShown();
        } else if (tab instanceof MyBooksInCloudFragment) {
            handled = ((MyBooksInCloudFragment) tab).dismissSortOptions();
        }
        return handled;
    }

    /**
     * The cloud tab finished a load.
     */
    public void notifyBooksLoaded() {
        refreshList();
    }

    /**
     * A tab's list changed: the menu is prepared again for it.
     */
    public void refreshList() {
        Activity activity = getActivity();
        // getActivity is null while detached, when there is no menu to prepare.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
