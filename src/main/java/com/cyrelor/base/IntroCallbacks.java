/*
 * Groups the Listener callbacks an intro player sends to its host screen: start, finish, skip and
 * reset.
 */
package com.cyrelor.base;

/**
 * Callbacks of an intro player run inside another screen (the onboarding).
 */
public interface IntroCallbacks {

    interface Listener {
        void onStart();

        void onFinish();

        void onSkip();

        void onReset();
    }
}
