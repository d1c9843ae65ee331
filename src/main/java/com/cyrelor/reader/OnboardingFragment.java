/*
 * Shows a single onboarding page as a child fragment over the screen and turns the page's button
 * press into the end of onboarding. The host sets the listeners before the view is created.
 * onCreateView reuses a restored page or adds a new one, and attaches itself as the page's
 * listener again. The IntroCallbacks listener is told of the start on each view creation and of
 * the finish on the button press; the hide listener is only the fallback.
 */
package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.IntroCallbacks;

/**
 * The first-run overlay over the store: a page whose button ends onboarding.
 */
public class OnboardingFragment extends Fragment implements OnboardingPageFragment.OnPageActionListener {

    public interface OnboardingListener {
        void onHideRequested();
    }

    /**
     * One page: string resources for its title, description and button (0: no button).
     */
    public static class OnboardingPage implements Parcelable {
        public final int titleResId;
        public final int descriptionResId;
        public final int buttonResId;

        public OnboardingPage(int titleResId, int descriptionResId, int buttonResId) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.buttonResId = buttonResId;
        }

        protected OnboardingPage(Parcel in) {
            // Fields are read in the order writeToParcel writes them; changing one order without
            // the other mixes the ids up.
            titleResId = in.readInt();
            descriptionResId = in.readInt();
            buttonResId = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(titleResId);
            dest.writeInt(descriptionResId);
            dest.writeInt(buttonResId);
        }

        /**
         * Android looks up this static CREATOR to rebuild pages from a Parcel.
         */
        public static final Creator<OnboardingPage> CREATOR = new Creator<OnboardingPage>() {
            public OnboardingPage createFromParcel(Parcel source) {
                return new OnboardingPage(source);
            }

            public OnboardingPage[] newArray(int size) {
                return new OnboardingPage[size];
            }
        };
    }

    private OnboardingListener onboardingListener;
    private IntroCallbacks.Listener introListener;

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    public void setOnboardingListener(OnboardingListener listener) {
        onboardingListener = listener;
    }

    public void setIntroListener(IntroCallbacks.Listener listener) {
        introListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // no layout: a full-screen container for the page, which takes the touches
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.intro_fragment_container);
        root.setBackgroundColor(0xF0000000);
        // A clickable root consumes touches, so taps do not fall through to the store below.
        root.setClickable(true);

        // After recreation the child manager has already restored the page, so looking it up by
        // tag avoids adding a second one.
        OnboardingPageFragment page = (OnboardingPageFragment) getChildFragmentManager().findFragmentByTag("page");
        if (page == null) {
            page = OnboardingPageFragment.newInstance(
                    new OnboardingPage(R.string.app_name, R.string.reading_hint, R.string.action_done));
            getChildFragmentManager().beginTransaction().add(R.id.intro_fragment_container, page, "page").commit();
        }
        // Set for restored pages as well as new ones, so the button reaches this fragment after
        // recreation too.
        page.setListener(this);
        if (introListener != null) {
            introListener.onStart();
        }
        return root;
    }

    /**
     * The page's button ends onboarding; without an intro listener the host is asked to hide it.
     */
    @Override
    public void onPageAction(OnboardingPageFragment pageFragment, OnboardingPage page) {
        if (introListener != null) {
            // When neither listener is set, the button does nothing.
            introListener.onFinish();
        } else if (onboardingListener != null) {
            onboardingListener.onHideRequested();
        }
    }
}
