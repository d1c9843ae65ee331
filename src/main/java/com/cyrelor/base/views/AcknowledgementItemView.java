/*
 * Row view that fills two child text views, found by ID in its inflated content, with a title and
 * a license text.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cyrelor.base.AppResources;

public class AcknowledgementItemView extends LinearLayout {

    private TextView titleView;
    private TextView licenseView;

    public AcknowledgementItemView(Context context) {
        super(context);
    }

    public AcknowledgementItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called after the children exist, since each call looks them up again with
     * findViewById.
     */
    public void setTitleAndLicense(String title, String license) {

        titleView = (TextView) findViewById(AppResources.Ids.titleTextView);
        titleView.setText(title);


        licenseView = (TextView) findViewById(AppResources.Ids.licenseTextView);
        licenseView.setText(license);

    }
}
