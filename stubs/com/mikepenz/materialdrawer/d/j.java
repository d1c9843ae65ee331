/*
 * Stand-in for the profile item of the materialdrawer library (obfuscated name
 * com.mikepenz.materialdrawer.d.j), which is not served by Maven Central. Written for this project
 * from its callers: the user's profile that the account header shows, with a name, an e-mail and
 * an icon.
 */
package com.mikepenz.materialdrawer.d;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.d.a.a_2;
import com.mikepenz.materialdrawer.d.a.b;

public class j extends a_2 implements b {

    /**
     * Sets the e-mail.
     */
    public j a(String email) {
        this.email = email;
        return this;
    }

    /**
     * Sets the name.
     */
    public j b(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets the icon drawable resource.
     */
    public j a(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @Override
    public b d(String email) {
        this.email = email;
        return this;
    }

    @Override
    public b c(String name) {
        this.name = name;
        return this;
    }

    @Override
    public b b(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * Builds the header block of the profile: the icon, then the name, then the e-mail (hidden
     * when there is none). The account header styles the two texts in that order.
     */
    @Override
    public View createView(Context context) {
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(16 * dp, 16 * dp, 16 * dp, 16 * dp);
        block.setClickable(true);

        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            block.addView(icon, new LinearLayout.LayoutParams(64 * dp, 64 * dp));
        }

        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setPadding(0, 8 * dp, 0, 0);
        block.addView(nameView);

        TextView emailView = new TextView(context);
        emailView.setText(email);
        emailView.setVisibility(email == null || email.isEmpty() ? View.GONE : View.VISIBLE);
        block.addView(emailView);
        return block;
    }
}
