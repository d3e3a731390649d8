package com.mivorio.dev627090.app673933;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * An implementation of {@link com.bumptech.glide.d.a} that can be used to set the global default Glide Options.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements a
{
    /**
     * Applies default options to the given {@link com.bumptech.glide.GlideBuilder}.
     *
     * <p>
     * Applying options here will set the defaults that can still be changed on
     * individual loads.
     *
     * @param builder The builder to apply the options to.
     */
    @Override
    public final void a(final GlideBuilder builder)
    {
        // Each decoded pixel takes four bytes in ARGB_8888. This is only the default, and
        // individual loads may still override it.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
