/*
 * Loads typefaces from app assets at most once per asset path and returns the cached instance on
 * later calls.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.graphics.Typeface

import java.util.Hashtable

/**
 * Get typefaces from asset files
 */
object Typefaces {

    private val cache = Hashtable<String, Typeface>()

    // Get the Typeface
    @JvmStatic
    operator fun get(context: Context?, assetPath: String): Typeface? {

        // Holding the lock across both the check and the load means two threads asking for one
        // path create it only once.
        synchronized (cache) {

            if (!cache.containsKey(assetPath)) {

                try {

                    val typeface = Typeface.createFromAsset(context?.assets, assetPath)
                    cache[assetPath] = typeface
                } catch (e: Exception) {

                    // A failed load caches nothing, so the next call for that path tries again.
                    return null
                }

            }
            return cache[assetPath]
        }
    }
}
