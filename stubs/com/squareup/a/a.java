package com.squareup.a;

/**
 * Stub of the library holder that the application keeps: a single shared instance under the
 * obfuscated name the app uses.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
