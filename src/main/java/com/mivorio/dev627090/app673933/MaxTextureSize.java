/*
 * Keeps two static size values that any class of the package can read or set; the private
 * constructor stops instances.
 */
package com.mivorio.dev627090.app673933;

/**
 * The largest bitmap sizes the device's hardware canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first draw; 0 until then.
 */
final class MaxTextureSize {
    static int width;
    static int height;

    private MaxTextureSize() {
    }
}
