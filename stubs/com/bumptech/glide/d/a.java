package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stub of the image library's module interface under the obfuscated name the app uses: a module
 * applies its default options to the builder. No package serves this name.
 */
public interface a {
    /**
     * Takes only the builder, whereas Glide's options callback also receives a Context.
     */
    void a(GlideBuilder builder);
}
