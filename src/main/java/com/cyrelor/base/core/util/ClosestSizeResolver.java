/*
 * Picks, from a map of WIDTHxHEIGHT keys to URLs, the URL whose size best fits a requested width
 * and aspect ratio, scoring a matching ratio far above orientation and orientation above width.
 */
package com.cyrelor.base.core.util;

import java.util.Map;

public class ClosestSizeResolver
{
	private static final double DIMENSION_SCORE = 1.0;
	private static final double ORIENTATION_SCORE = 10.0;
	private static final double RATIO_SCORE = 100.0;
	
	public static String resolve(Map<String, String> sizes, double ratio, double width)
	{
		return resolveClosest(sizes, ratio, width);
	}

	public static String resolveClosest(Map<String, String> sizes, double ratio, double width)
	{
		String closestUrl = null;
		
		if (sizes != null)
		{
			double highScore = 0.0f;
			double argWidth = width;
			double argHeight = width / ratio;
			// True means portrait, so a square counts as landscape on both sides.
			boolean argOrientation = argWidth < argHeight;
			
			for (Map.Entry<String, String> entry : sizes.entrySet())
			{
				String sizeString = entry.getKey();
				// Each key must hold two numbers split by x, or parsing throws.
				String[] dimensions = sizeString.split("x");
				double deviceWidth = Float.parseFloat(dimensions[0]);
				double deviceHeight = Float.parseFloat(dimensions[1]);
				double deviceRatio = deviceWidth / deviceHeight;
				double score = 0.0f;
				
				// Add a higher score for correct image orientation.
				boolean deviceOrientation = deviceWidth < deviceHeight;
				score += (argOrientation == deviceOrientation) ? ORIENTATION_SCORE : 0.0f;

				// Add a higher score for higher res image.
				score += (deviceWidth >= argWidth) ? DIMENSION_SCORE : 0.0f;
				
				// Add a higher score for correct aspect ratio.
				score += (Math.abs(deviceRatio - ratio) < 0.03) ? RATIO_SCORE : 0.0f;

				// Favor widths closest to the requested width.
				double deltaWidth = Math.abs(argWidth - deviceWidth);
				score += (deltaWidth == 0.0) ? DIMENSION_SCORE : (DIMENSION_SCORE / (deltaWidth + 1.0));

				// Strict comparison keeps the first entry seen on a tie; a null or empty map gives
				// null. Example: width 300, ratio 1.5 and key 320x213 score 100 + 10 + 1 + 1/21,
				// about 111.05.
				if (highScore < score)
				{
					highScore = score;
					closestUrl = entry.getValue();
				}
			}
		}
		
		return closestUrl;
	}
}
