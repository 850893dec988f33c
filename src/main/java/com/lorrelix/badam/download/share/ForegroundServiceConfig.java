package com.lorrelix.badam.download.share;

/**
 * Settings of a foreground service for downloads. The app returns none, so its downloads run in
 * its own process.
 */
public class ForegroundServiceConfig {
}
