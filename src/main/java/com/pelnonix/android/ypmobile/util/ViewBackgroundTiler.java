/*
 * Builds a tiled view background from a resource bitmap layered under a fixed gradient bitmap. The
 * layered drawable is cached per resource id in a static table, so repeat calls skip decoding.
 * cleanup and destroy empty that table, and after that the next call for an id decodes again.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.pelnonix.android.ypmobile.R;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches one two-layer background per resource id, so later calls for the same id give each view
 * its own LayerDrawable sharing the cached bitmaps.
 */
public class ViewBackgroundTiler {
  /**
   * Keyed by the bg_resource id passed to addRepeatedBackground and shared by all callers; it
   * gains one entry per distinct id and keeps it until cleanup.
   */
  private static Hashtable<Integer, LayerDrawable> bitmapHash = new Hashtable<Integer, LayerDrawable>();

  public static void addRepeatedBackground(Context context, int bg_resource, View targetView) {
    // A cached entry's bitmaps are reused, built from the resources of whichever Context made the
    // first call.
    if (bitmapHash.containsKey(bg_resource)) {
      LayerDrawable layers = bitmapHash.get(bg_resource);
      targetView.setBackgroundDrawable(layers.getConstantState().newDrawable());
    } else {
      Bitmap mBackBitmap = BitmapFactory.decodeResource(context.getResources(), bg_resource);
      BitmapDrawable mBackgroundDrawable = new BitmapDrawable(context.getResources(), mBackBitmap);
      mBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      // setTileModeY after setTileModeXY replaces only the vertical mode, so the bitmap repeats
      // horizontally and mirrors vertically.
      mBackgroundDrawable.setTileModeY(Shader.TileMode.MIRROR);

      Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.swipe_2gridient_bg_repeat);
      BitmapDrawable gradient = new BitmapDrawable(context.getResources(), bg);
      gradient.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      gradient.setTileModeY(Shader.TileMode.MIRROR);
      // Array order is drawing order: the resource bitmap is the bottom layer and the gradient is
      // drawn over it.
      BitmapDrawable[] draws = { mBackgroundDrawable, gradient };
      LayerDrawable layers = new LayerDrawable(draws);
      targetView.setBackgroundDrawable(layers.getConstantState().newDrawable());

      // The cached LayerDrawable itself is never set on a view; views only receive drawables made
      // from its constant state.
      bitmapHash.put(bg_resource, layers);
    }
  }

  public static void cleanup() {
    if (bitmapHash != null) {
      Enumeration<Integer> e = bitmapHash.keys();
      while (e.hasMoreElements()) {
        Integer key = e.nextElement();
        bitmapHash.remove(key);
      }
    }
  }

  public static void destroy() {
    cleanup();
  }
}
