/*
 * Creates one cube-map texture from up to six bitmaps and returns its id, or 0 when no texture
 * object could be generated.
 */
package com.lanvibex.render.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class TextureHelper {
  
  public static int loadCubeMap(Bitmap[] skyImages) {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    if (textures[0] == 0) {
      Log.w("TextureHelper", "Could not generate a new OpenGL texture object.");
      return 0;
    }

    GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textures[0]);

    // Linear filters are set because no mipmaps are generated, and the default minification filter
    // would require them.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

    // A null bitmap leaves that face with no image data.
    if (skyImages[0] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, skyImages[0], 0);
    }
    if (skyImages[1] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, skyImages[1], 0);
    }
    if (skyImages[2] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, skyImages[2], 0);
    }
    if (skyImages[3] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, skyImages[3], 0);
    }
    // Index 5 goes to -Z and index 4 to +Z, matching the order in which SkyboxRenderer fills the
    // array.
    if (skyImages[5] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, skyImages[5], 0);
    }
    if (skyImages[4] != null) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, skyImages[4], 0);
    }

    // Unbinding keeps later cube-map calls from changing this texture.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);

    return textures[0];
  }

}
