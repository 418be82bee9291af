package com.beldanix.show.de.piolin.radio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes at 4 bytes per pixel with full alpha, trading memory for image quality.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
