/*
 * Static-only bitmap source whose constructor is private.
 */
package com.glidebitmappool;

import android.graphics.Bitmap;

/**
 * Stand-in for the bitmap pool of the glide-bitmap-pool library, which no registry here serves.
 * It keeps no pool: each call hands back a new mutable bitmap of the given size and config.
 */
public class GlideBitmapPool {

  private GlideBitmapPool() {
  }

  public static Bitmap getBitmap(int width, int height, Bitmap.Config config) {
    return Bitmap.createBitmap(width, height, config);
  }
}
