package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Mivorio application class. Keeps the application resources and context and creates the
 * application wide singletons when the application starts.
 */
public class MivorioApplication extends AirBopApplication {

	/**
	 * Application resources
	 */
	private static Resources resources;

	/**
	 * Application context
	 */
	static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		libraryHolder = a.a;
		// These statics are only set here, so they stay null until the application has been
		// created.
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at start-up
		AnalyticsService analytics1 = AnalyticsService.SingletonHolder.INSTANCE;
		AnalyticsService analytics2 = AnalyticsService.SingletonHolder.INSTANCE;
		AnalyticsService analytics3 = AnalyticsService.SingletonHolder.INSTANCE;
		AnalyticsService analytics4 = AnalyticsService.SingletonHolder.INSTANCE;
		AdManager.init();
		UpdateService updates1 = UpdateService.SingletonHolder.INSTANCE;
		UpdateService updates2 = UpdateService.SingletonHolder.INSTANCE;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run in attachBaseContext, before any class from a secondary dex
		// file is loaded.
		MultiDex.install(this);
	}

	@SuppressWarnings("unused")
	private a libraryHolder;
}
