package com.lorrelix.badam.download.ui;

import com.lorrelix.badam.download.share.ForegroundServiceConfig;

/**
 * What the app tells the download manager about how it runs downloads.
 */
public interface DownloadFactory {

	/** The foreground service to run downloads in, or null to run them in the app's process. */
	ForegroundServiceConfig getForegroundConfig();
}
