/*
 * Displays one onboarding page: a title, a description and an optional action button taken from an
 * OnboardingPage parcelable. newInstance stores the page in the arguments, and onCreateView
 * inflates the layout, binds the views and wires the button. onActivityCreated, which runs after
 * onCreateView, resolves the page and fills those views. A button click reaches the listener only
 * when both a listener and a page are set.
 */
package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.graphicindia.reader.R;
import com.cyrelor.base.views.TextView;

public class OnboardingPageFragment extends Fragment {
    // region Instance Variables
    // //////////////////////////////////////////////////////////////////////////////////////////

    private OnboardingFragment.OnboardingPage page;
    /**
     * The view fields stay null until onCreateView, and the setters check for null before using
     * them.
     */
    private TextView titleView;
    private TextView descriptionView;
    private Button actionButton;
    private ProgressBar progressBar;
    /**
     * May be null, in which case button clicks are ignored.
     */
    private OnPageActionListener listener;

    // endregion

    // region Constructors
    // //////////////////////////////////////////////////////////////////////////////////////////

    public static OnboardingPageFragment newInstance(OnboardingFragment.OnboardingPage page) {
        Bundle b = new Bundle();
        // Stored under the same "page" key that onActivityCreated reads.
        b.putParcelable("page", page);
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(b);
        return fragment;
    }

    // endregion

    // region Lifecycle Methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // Saved state takes precedence over the arguments, which still hold the page when the saved
        // state holds none.
        if (savedInstanceState != null) {
            page = savedInstanceState.getParcelable("page");
        }
        if (page == null && args != null) {
            page = args.getParcelable("page");
        }

        if (page != null) {
            // The page holds string resource ids, and getString resolves them here.
            titleView.setText(getString(page.titleResId));
            descriptionView.setText(getString(page.descriptionResId));
            // A button resource id of 0 means the page has no button, so the button is hidden.
            if (page.buttonResId != 0) {
                actionButton.setText(getString(page.buttonResId));
                setButtonVisible(true);
            } else {
                setButtonVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        titleView = view.findViewById(R.id.title);
        descriptionView = view.findViewById(R.id.description);
        actionButton = view.findViewById(R.id.page_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // page is assigned only in onActivityCreated, so a click that arrives before then
                // is dropped.
                if (listener != null && page != null) {
                    listener.onPageAction(OnboardingPageFragment.this, page);
                }
            }
        });
        progressBar = view.findViewById(R.id.spinner);

        return view;
    }

    // endregion

    // region Public Methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    public void setListener(OnPageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Safe to call before onCreateView, since it does nothing while the button is null. GONE also
     * removes the button from the layout.
     */
    public void setButtonVisible(boolean visible) {
        if (actionButton != null) {
            actionButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Like setButtonVisible, it does nothing until onCreateView has bound the spinner.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    // endregion

    // region Nested Classes
    // //////////////////////////////////////////////////////////////////////////////////////////

    public interface OnPageActionListener {
        /**
         * Receives the page fragment that was clicked together with the page it shows.
         */
        void onPageAction(OnboardingPageFragment pageFragment, OnboardingFragment.OnboardingPage page);
    }

    // endregion
}
