/*
 * Shows the installed app's version and build in a dialog and wires its links: emailing support
 * with device details, rating in the store, opening the terms and privacy URLs, and opening
 * acknowledgements as a nested dialog. onCreateView inflates the layout, sets a bold title, fills
 * the version views through bindVersionInfo, then attaches click handlers through bindActions. The
 * versionText and buildText fields are shared: bindVersionInfo writes them, and the feedback
 * handler reads them when clicked. An analytics event is logged when the fragment is constructed
 * and on each link click.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.views.TextView;

import java.util.Locale;

/**
 * Fragment for providing application information to the user.
 */
public class AboutFragment extends DialogFragment {
    /**
     * Tag for Log output, taken from the class's simple name.
     */
    private static final String logTag = AboutFragment.class.getSimpleName();
    /**
     * Placeholders kept when package info can't be read; they are both displayed and put into the
     * feedback email body.
     */
    private String versionText = "Version: ?";
    private String buildText = "Build: ?";

    public AboutFragment() {
        // Logged whenever an instance is constructed, not when the dialog becomes visible, so any
        // re-creation through this constructor logs again.
        Analytics.getInstance().logAboutShown();
    }

    /** Creates the view. */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // With a non-null container, this two-argument inflate attaches the layout and returns the
        // container, whose children findViewById still reaches.
        final View rootView = inflater.inflate(R.layout.fragment_about,
                                               container);
        final Context context = inflater.getContext();
        // The title text comes from resources and is passed through FontManager.styleBold before
        // it is set on the dialog.
        getDialog().setTitle(FontManager.styleBold(context
                                                    .getText(R.string.about)));
        bindVersionInfo(rootView);
        bindActions(rootView);
        return rootView;
    }

    private String formatVersion(final PackageInfo packageInfo) {
        // Uses Locale.US so the output does not vary with the device locale; if the resource were
        // "Version: %s" and versionName "1.2", this gives "Version: 1.2".
        final String versionFormatString = getString(R.string
                .about_version);
        return String.format(Locale.US, versionFormatString,
                             packageInfo.versionName);
    }

    private String formatBuild(final PackageInfo packageInfo) {
        final String buildFormatString = getString(R.string
                .about_build);
        // versionCode is turned into a String first, so the resource fills it through a %s slot; a
        // versionCode of 42 becomes "42".
        return String.format(Locale.US, buildFormatString,
                             String.valueOf(packageInfo.versionCode));
    }

    /** Populates app version and build data. */
    private void bindVersionInfo(final View rootView) {
        try {
            // Looks up this app's own package through the hosting activity; flags 0 requests only
            // basic info, which includes versionName and versionCode.
            final String packageName = getActivity().getPackageName();
            final PackageInfo packageInfo = getActivity()
                    .getPackageManager().getPackageInfo(packageName, 0);
            // Stored in the field as well as shown, because the feedback email reuses it.
            versionText = formatVersion(packageInfo);
            final TextView versionTextView = (TextView)
                    rootView.findViewById(R.id.version);
            versionTextView.setText(versionText);

            buildText = formatBuild(packageInfo);
            final TextView buildTextView = (TextView)
                    rootView.findViewById(R.id.build);
            buildTextView.setText(buildText);
        } catch (final PackageManager.NameNotFoundException ex) {
            // On lookup failure both views are still set, from whatever versionText and buildText
            // hold, which are the "?" placeholders unless an earlier call succeeded.
            Log.e(logTag, "failed to get package info", ex);

            final TextView versionTextView = (TextView)
                    rootView.findViewById(R.id.version);
            versionTextView.setText(versionText);

            final TextView buildTextView = (TextView)
                    rootView.findViewById(R.id.build);
            buildTextView.setText(buildText);
        }
    }

    /** Binds to onscreen buttons. */
    private void bindActions(final View rootView) {
        // The app name is read from properties, with a hard-coded fallback when the key is absent;
        // it is used in the feedback body and the rate text.
        String appName = Application.appProperties.getString("APP_NAME");
        if (appName == null) {
            appName = "Storyvault";
        }
        // appName is reassigned above, so it is copied into a final local that the anonymous
        // listener can capture.
        final String name = appName;
        final TextView feedbackButton = (TextView)
                rootView.findViewById(R.id.feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().logFeedbackClicked();

                // The support address is read at click time, not when the view is bound.
                final String emailAddress = Application.appProperties.getSupportEmail();

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", emailAddress, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Storyvault Feedback/Support");

                // Four leading newlines leave room to type above the details block; versionText
                // and buildText are read from the fields as they stand at click time.
                String sb = "\n\n\n\n" +
                        "---- Device Details -----" +
                        "\n" + name + " " + versionText + " " + buildText +
                        "\nAndroid: " + Build.VERSION.RELEASE +
                        "\nAndroid SDK: " + Build.VERSION.SDK_INT +
                        "\nDevice: " + Build.BRAND + " " + Build.DEVICE;
                emailIntent.putExtra(Intent.EXTRA_TEXT, sb);

                // Wrapping the intent in a chooser lets the user pick the email app each time.
                AboutFragment.this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        // Show Rate Us
        final TextView rate = (TextView) rootView.findViewById(R.id.rate);
        final Resources resources = getResources();
        String text;
        // When resources are null, a fixed English string is used instead of the formatted
        // about_rate text.
        if (resources != null) {
            // The about_rate format receives the app name; unlike the version text, it is
            // formatted with the default locale.
            text = String.format(resources.getString(R.string.about_rate), appName);
        } else {
            text = "Do you love Storyvault?";
        }
        final SpannableString underlined = new SpannableString(text);
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        // The underline spans the whole string, from 0 to its length, with no span flags.
        underlined.setSpan(underlineSpan, 0, text.length(), 0);
        rate.setText(underlined);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Analytics.getInstance().logRateClicked();
                // The fragment may be detached by the time of the click, so the store page opens
                // only while an activity is present.
                final Activity activity = getActivity();
                if (activity != null) {
                    Application.openStorePage(activity);
                }
            }
        });
        final AppProperties appProperties = Application.appProperties;
        final String termsOfserviceUrl = appProperties.getTermsOfService();
        // The terms row is made visible and clickable only when a URL is configured; otherwise it
        // keeps its layout visibility and gets no listener.
        if (termsOfserviceUrl != null) {
            final TextView termOfService = (TextView) rootView
                    .findViewById(R.id.terms_of_service);
            termOfService.setVisibility(View.VISIBLE);
            termOfService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().logTermsOfServiceClicked();
                    openUrl(termsOfserviceUrl);
                }
            });
        }

        final String privacyPolicyUrl = appProperties.getPrivacyPolicy();
        // The privacy row follows the same rule: made visible and given a click handler only when
        // its URL is non-null.
        if (privacyPolicyUrl != null) {
            final TextView privacyPolicy = (TextView) rootView
                    .findViewById(R.id.privacy_policy);
            privacyPolicy.setVisibility(View.VISIBLE);
            privacyPolicy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.getInstance().logPrivacyPolicyClicked();
                    openUrl(privacyPolicyUrl);
                }
            });
        }

        final TextView acknowledgements = (TextView) rootView
                .findViewById(R.id.acknowledgements);
        acknowledgements.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                Analytics.getInstance().logAcknowledgementsClicked();
                final FragmentManager fragmentManager
                        = getChildFragmentManager();
                AcknowledgementsFragment fragment = new AcknowledgementsFragment();
                fragment.show(fragmentManager, "acknowledgements_fragment");
            }
        });

    }

    private void openUrl(String url) {
        // The URL is parsed and handed to whatever activity handles ACTION_VIEW for it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
