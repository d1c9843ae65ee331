/*
 * Plain data with public mutable fields; nothing here checks that schedule and messages have equal
 * length, so pairing them by index needs a bound check.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * Onboarding notifications: schedule holds delays in seconds from the first launch, paired by
 * index with messages.
 */
public class Onboarding {
    public List<Integer> schedule;
    public List<OnboardingMessage> messages;

    /**
     * The text of one notification and the type and id of the item it opens.
     */
    public static class OnboardingMessage {
        public String id;
        public String type;
        public String message;
    }
}
