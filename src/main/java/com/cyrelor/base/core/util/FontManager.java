/*
 * Holds the regular and bold typefaces in static fields, which start as the system defaults and
 * are replaced by init with fonts loaded from the app's assets. styleRegular and styleBold wrap
 * text in a SpannableString that carries a private span, and the span sets the chosen typeface on
 * the paint. Text styled before init therefore gets the system defaults.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import com.cyrelor.base.Application;

/**
 * The app's typefaces, loaded from the assets under the names AppProperties gives, and spans that
 * set them on text.
 * 
 * init must run before the typefaces or styles are used.
 */
public class FontManager
{
	public static Typeface regularTypeface = Typeface.DEFAULT;
	private static Typeface boldTypeface = Typeface.DEFAULT_BOLD;
	
	/**
	 * Loads the primary regular and bold fonts. A font that is not configured or can't be loaded
	 * leaves the system default in place.
	 */
	public static void init(Context context)
	{
		regularTypeface = load(context, Application.appProperties.getFontPrimaryNormal(), Typeface.DEFAULT);
		boldTypeface = load(context, Application.appProperties.getFontPrimaryBold(), Typeface.DEFAULT_BOLD);
	}
	
	private static Typeface load(Context context, String assetName, Typeface fallback)
	{
		if (assetName == null)
		{
			return fallback;
		}
		
		try
		{
			// createFromAsset may throw a RuntimeException when the asset cannot be read or
			// parsed; the catch below turns that into the fallback.
			return Typeface.createFromAsset(context.getAssets(), assetName);
		}
		catch (RuntimeException e)
		{
			Log.w("FontManager", "font not loaded: " + assetName, e);
			return fallback;
		}
	}
	
	/**
	 * The text in the regular typeface.
	 */
	public static SpannableString styleRegular(CharSequence text)
	{
		return style(text, regularTypeface);
	}
	
	/**
	 * The text in the bold typeface, as used for titles.
	 */
	public static SpannableString styleBold(CharSequence text)
	{
		return style(text, boldTypeface);
	}
	
	private static SpannableString style(CharSequence text, Typeface typeface)
	{
		// Null text gives null, so an unset label can be passed straight through.
		if (text == null)
		{
			return null;
		}
		
		SpannableString spannable = new SpannableString(text);
		// The span covers the whole text; exclusive bounds keep text inserted at either end
		// outside it.
		spannable.setSpan(new TypefaceSpan(typeface), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
	
	/**
	 * Sets a Typeface object on the text (the platform's TypefaceSpan takes one only from API 28).
	 */
	private static final class TypefaceSpan extends MetricAffectingSpan
	{
		private final Typeface typeface;
		
		TypefaceSpan(Typeface typeface)
		{
			this.typeface = typeface;
		}
		
		@Override
		public void updateDrawState(TextPaint paint)
		{
			apply(paint);
		}
		
		@Override
		public void updateMeasureState(TextPaint paint)
		{
			// Setting the typeface during measurement as well keeps the measured width in step
			// with the drawn glyphs.
			apply(paint);
		}
		
		private void apply(Paint paint)
		{
			paint.setTypeface(typeface);
		}
	}
}
