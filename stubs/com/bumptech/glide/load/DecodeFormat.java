/*
 * Lacks the DEFAULT constant that Glide's enum has.
 */
package com.bumptech.glide.load;

/**
 * Stub of the image library's bitmap formats.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
