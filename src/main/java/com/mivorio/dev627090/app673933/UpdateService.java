/*
 * The holder class delays creating the single instance until SingletonHolder is first used, and
 * class initialisation runs that creation only once, even across threads.
 */
package com.mivorio.dev627090.app673933;

/**
 * Application wide update service, created once when the application starts.
 */
final class UpdateService {

    private UpdateService() {
    }

    static final class SingletonHolder {
        static final UpdateService INSTANCE = new UpdateService();
    }
}
