/*
 * Empty AppGlideModule marked @GlideModule so Glide's annotation processor generates the app's
 * Glide API.
 */
package com.pelnonix.android.net;

import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public final class YpGlideModule extends AppGlideModule {
}
