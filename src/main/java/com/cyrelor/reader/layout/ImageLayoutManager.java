/*
 * Computes and keeps three-column image grid sizes for portrait and landscape, along with a cache
 * of placeholder bitmaps, in one process-wide instance. updateLayout takes the measured frame size
 * and derives the size each orientation would have. applyLayout fills the matching Layout, and
 * getLayout returns the one for the current configuration. reset replaces both Layouts with zeroed
 * ones until updateLayout runs again. Screen density is read once and kept in a static field for
 * the padding math.
 */
package com.cyrelor.reader.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.graphicindia.reader.R;

import java.util.HashMap;
import java.util.Locale;

public class ImageLayoutManager {

  /**
   * Pixel sizes for one orientation: the spacing between cells and the widths of an item spanning
   * one, two or three columns.
   */
  public class Layout {
    public int horizontalSpacing;
    public int verticalSpacing;
    public int column1Width;
    public int column2Width;
    public int column3Width;

    @Override
    public String toString() {
      return "Layout:\n" +
          " spacing (w, h) = " + horizontalSpacing + ", " + verticalSpacing + "\n" +
          " column widths = " + column1Width + " : " + column2Width + " : " + column3Width;
    }
  }

  private static ImageLayoutManager instance;

  /**
   * Lazily creates the single instance; synchronized so that concurrent first calls get the same
   * object.
   */
  public static synchronized ImageLayoutManager getInstance() {
    if (instance == null) {
      instance = new ImageLayoutManager();
    }

    return instance;
  }

  /**
   * -1 marks density as not yet read from the display metrics.
   */
  private static float density = -1;
  private Layout portraitLayout;
  private Layout landscapeLayout;
  private boolean initialized;

  private ImageLayoutManager() {
    reset();
  }

  public Layout getLayout(Resources resources) {
    // Any orientation other than portrait, including undefined, gets the landscape layout.
    boolean portraitOrientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    return layoutFor(portraitOrientation);
  }

  private Layout layoutFor(boolean portraitOrientation) {
    return portraitOrientation ? portraitLayout : landscapeLayout;
  }

  public boolean getInitialized() {
    return initialized;
  }

  public void reset() {
    initialized = false;
    portraitLayout = new Layout();
    landscapeLayout = new Layout();
  }

  public void updateLayout(Resources resources, int layoutWidth, int layoutHeight) {
    if (!initialized) {

      if (density == -1) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
      }
      Log.v("ImageLayoutManager", "frame layout size = " + layoutWidth + ", " + layoutHeight);

      int portraitLayoutWidth;
      int portraitLayoutHeight;
      int landscapeLayoutWidth;
      int landscapeLayoutHeight;
      // A frame taller than wide is taken as portrait: its own size is the portrait size and the
      // swapped size is the landscape size. A square frame is handled the same way.
      if (layoutWidth < layoutHeight) {
        portraitLayoutWidth = layoutWidth;
        portraitLayoutHeight = layoutHeight;

        landscapeLayoutWidth = layoutHeight;
        landscapeLayoutHeight = layoutWidth;
      } else if (layoutWidth == layoutHeight) {
        portraitLayoutWidth = layoutWidth;
        portraitLayoutHeight = layoutHeight;
        landscapeLayoutWidth = layoutHeight;
        landscapeLayoutHeight = layoutWidth;
      } else {
        // A wider frame is taken as landscape. Portrait gets the swapped size. Landscape width is
        // 80% of the frame but at least 480, e.g. 1920 gives 1536 and 500 gives 480.
        portraitLayoutHeight = layoutWidth;
        portraitLayoutWidth = layoutHeight;

        landscapeLayoutWidth = (int) Math.max(480, 0.8f * layoutWidth);
        landscapeLayoutHeight = layoutHeight;
      }

      applyLayout(true, portraitLayoutWidth, portraitLayoutHeight);
      applyLayout(false, landscapeLayoutWidth, landscapeLayoutHeight);
    }
  }

  private void applyLayout(boolean portrait, int layoutWidth, int layoutHeight) {

    final int numberOfColumns = 3;

    Layout layout = layoutFor(portrait);
    // Padding is 5 dp converted to pixels and serves as edge margin, horizontal gap and vertical
    // gap.
    float padding = 5 * density;

    float horizontalSpacing = padding;
    float verticalSpacing = padding;

    float width = layoutWidth - padding * 2;
    int numberOfGaps = numberOfColumns - 1;

    // Each of the two gaps is charged twice the spacing. With density 2 and layoutWidth 1080:
    // padding 10, width 1060, one column (1060 - 40) / 3 = 340, two columns 340*2 + 10 = 690,
    // three columns 1060.
    float widthOfColumn = (width - (numberOfGaps * horizontalSpacing * 2)) / numberOfColumns;

    layout.horizontalSpacing = (int) horizontalSpacing;
    layout.verticalSpacing = (int) verticalSpacing;
    layout.column1Width = (int) widthOfColumn;
    layout.column2Width = (int) (widthOfColumn * 2 + horizontalSpacing);
    layout.column3Width = (int) width;

    Log.v("ImageLayoutManager", layout.toString());
  }

  /**
   * Placeholders are keyed by their "WIDTHxHEIGHT" string and kept for the life of the process;
   * nothing here removes an entry.
   */
  private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

  /**
   * Returns a solid placeholder with the logo centered, sized width by width/ratio, e.g. width 300
   * and ratio 0.75 give 300x400. Equal sizes share one cached Bitmap, so callers must not draw on
   * or recycle it.
   */
  public Bitmap createPlaceholder(Resources resources, int width, float ratio) {
    int height = (int) (width / ratio);

    String size = String.format(Locale.US, "%dx%d", width, height);
    Bitmap bitmap = bitmapCache.get(size);
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Paint paint = new Paint();
      paint.setColor(resources.getColor(R.color.placeholder_background));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawPaint(paint);

      Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.stat_notify_logo);
      // The centering offsets go negative when the logo is larger than the bitmap, and the canvas
      // then clips the logo on both sides.
      int x = (width - logo.getWidth()) / 2;
      int y = (height - logo.getHeight()) / 2;
      canvas.drawBitmap(logo, x, y, paint);
      bitmapCache.put(size, bitmap);
    }

    return bitmap;
  }

}
