/*
 * The format is a public field here, whereas Glide's builder sets it through a method.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stub of the image library's builder: holds the default decode format that a module sets.
 */
public class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
