/*
 * States a Role moves a download through, shown in its notification.
 */
package downloader.gamehall.badam;

public enum Status {
    unknown,
    pending,
    downloading,
    paused,
    failed,
    failed_md5,
    finished,
    opened,
    cancelledByUser
    ;
}
