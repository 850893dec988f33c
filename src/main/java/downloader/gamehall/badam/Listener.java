/*
 * Adds the three notification button callbacks to the download manager's UIListener.
 */
package downloader.gamehall.badam;

import com.lorrelix.badam.download.ui.UIListener;

public interface Listener extends UIListener {

    public void onNotificationMainClick();

    public void onNotificationCancelClick();

    public void onNotificationPauseClick();
}
