/*
 * One helper that turns a null list into an empty one.
 */
package com.cyrelor.base.core.util;

import java.util.Collections;
import java.util.List;

/**
 * Helpers for lists that may be null.
 */
public class ListUtils
{
	/**
	 * Returns the list itself, or an empty list when it is null, so it can always be iterated.
	 */
	public static <T> List<T> nonNull(List<T> list)
	{
		// The empty list is immutable, so adding to the result throws.
		return list != null ? list : Collections.<T>emptyList();
	}
}
