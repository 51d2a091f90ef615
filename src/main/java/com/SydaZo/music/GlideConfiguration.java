/*
 * Glide module that sets the default bitmap decode format.
 */
package com.SydaZo.music;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configure Glide to decode bitmaps as 32-bit ARGB_8888 by default.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefers 32-bit ARGB_8888 over the default format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers no components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
