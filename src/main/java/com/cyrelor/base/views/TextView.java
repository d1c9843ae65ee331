/*
 * At construction, swaps in FontManager.regularTypeface while keeping the style of the typeface
 * the XML attributes produced, or NORMAL when getTypeface returns null, so a bold layout stays
 * bold.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.cyrelor.base.core.util.FontManager;

/**
 * A text view in the app's regular typeface, keeping the text style the layout asks for.
 */
@SuppressLint("AppCompatCustomView")
public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Typeface typeface = getTypeface();
        setTypeface(FontManager.regularTypeface, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
    }
}
