/*
 * Holds permission name strings as compile-time constants, so other code can refer to each
 * permission without repeating its literal text.
 */
package com.dorbetia.gamehallme;

public final class Manifest {
    public static final class permission {
        public static final String ALARM_NOTIFY = "com.dorbetia.gamehallme.permission.ALARM_NOTIFY";
        public static final String DOWNLOAD_SERVICE = "com.downloader.DOWNLOAD_SERVICE";
        public static final String MSG_EVENT_RECEIVER = "com.downloader.MSG_EVENT_RECEIVER";
    }
}
