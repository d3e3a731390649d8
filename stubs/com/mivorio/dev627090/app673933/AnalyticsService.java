package com.mivorio.dev627090.app673933;

/**
 * Stand-in for the analytics service: the application creates its single instance at start-up.
 * It records nothing and sends nothing.
 */
public final class AnalyticsService {

    private AnalyticsService() {
    }

    static final class SingletonHolder {
        static final AnalyticsService INSTANCE = new AnalyticsService();
    }
}
