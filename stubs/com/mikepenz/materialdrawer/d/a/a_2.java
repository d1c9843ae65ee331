/*
 * Stand-in for the drawer item type of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d.a.a_2), which is not served by Maven Central. Written for this
 * project from its callers: an entry of the drawer list or of the account header, with an
 * identifier, and the row the drawer shows for it.
 */
package com.mikepenz.materialdrawer.d.a;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class a_2 {

    protected long identifier = -1L;
    protected CharSequence name;
    protected int nameRes;
    protected String email;
    protected int iconRes;
    protected Typeface typeface;
    protected int textColor;
    protected int level = 1;

    /**
     * Sets the identifier the app looks the entry up by.
     */
    public a_2 a(long identifier) {
        this.identifier = identifier;
        return this;
    }

    /**
     * @return the identifier, -1 when none was given
     */
    public long d() {
        return identifier;
    }

    /**
     * Builds the row shown for this entry: its icon and name, indented by its level. Used by the
     * drawer and the account header of this stand-in.
     */
    public View createView(Context context) {
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(48 * dp);
        row.setPadding(16 * dp * level, 0, 16 * dp, 0);
        row.setClickable(true);

        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            row.addView(icon, new LinearLayout.LayoutParams(24 * dp, 24 * dp));
        }

        TextView label = new TextView(context);
        label.setText(nameRes != 0 ? context.getText(nameRes) : name);
        if (typeface != null) {
            label.setTypeface(typeface);
        }
        if (textColor != 0) {
            label.setTextColor(textColor);
        }
        label.setPadding(iconRes != 0 ? 32 * dp : 0, 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
