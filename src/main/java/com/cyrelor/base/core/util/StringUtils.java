/*
 * Three string helpers: replacing the list separator in item ids, joining parts with a separator,
 * and hex-encoding an MD5 digest.
 */
package com.cyrelor.base.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public class StringUtils
{
	/**
	 * The form an item id is stored in. Stored ids are kept in ';'-separated lists, so the
	 * separator is replaced; other ids are unchanged.
	 */
	public static String translate(String id)
	{
		// For example "a;b" becomes "a_b", and a null id stays null.
		return id != null ? id.replace(';', '_') : null;
	}
	
	/**
	 * Joins the parts with the separator. Returns null when there is nothing to join.
	 */
	public static String join(Iterable<String> parts, char separator)
	{
		// The builder is created on the first part, so a separator goes only between parts: ["a",
		// "b"] with ',' gives "a,b", and an empty input gives null.
		StringBuilder builder = null;
		
		for (String part : parts)
		{
			if (builder == null)
			{
				builder = new StringBuilder();
			}
			else
			{
				builder.append(separator);
			}
			
			builder.append(part);
		}
		
		return builder != null ? builder.toString() : null;
	}
	
	/**
	 * The MD5 digest of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			
			for (byte b : hash)
			{
				// Masking turns a signed byte such as -1 into 255, printed as "ff"; %02x pads
				// small values, so 10 prints as "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			
			return hex.toString();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// Both are always present on Android.
			throw new IllegalStateException(e);
		}
	}
}
