package com.mivorio.dev627090.app673933;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base class. The real one registers the
 * device with the push server when the application starts; this one is a plain Application and
 * registers nothing.
 */
public class AirBopApplication extends Application {
}
