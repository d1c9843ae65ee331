/*
 * Tints the title divider of a dialog with the app's primary color. The fragment applies this to
 * its own dialog when its view is created, and the static method can be used for any dialog.
 */
package com.cyrelor.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.cyrelor.base.AppResources;

public class DialogHelper extends DialogFragment {
    private static int dividerId;
    private static int dividerColor;
    
    static {
        // -1 marks the lookup as not done; applyDividerColor fills both values once and reuses
        // them for every dialog.
        dividerId = -1;
        dividerColor = -1;
	}

    public static void applyDividerColor(Context context, Dialog dialog) {
        if (dividerId == -1) {
            Resources res = context.getResources();
            // Looks up the platform's title divider view id by name at runtime.
            dividerId = res.getIdentifier("titleDivider", "id", "android");
            dividerColor = res.getColor(AppResources.Colors.app_color_primary);
        }

        View divider = dialog.getWindow().findViewById(dividerId);
        // Dialogs that lack this view are left unchanged.
        if (divider != null) {
            divider.setBackgroundColor(dividerColor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        applyDividerColor(dialog.getContext(), dialog);
    }
}
