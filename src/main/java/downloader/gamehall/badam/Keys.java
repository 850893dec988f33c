/*
 * Shared constants: the JSON keys Role reads from a task's property text, the broadcast actions
 * and task-id extra used by the notification buttons and Dispatcher, and the notification id that,
 * with the task id as tag, names each task's notification.
 */
package downloader.gamehall.badam;

public class Keys {
    public static String TAG = "KOMPASIM";
    public static String JSON_STR_TITLE_KEY = "str_title" ;
    public static String JSON_STR_TIP_KEY = "start_tip" ;
    public static String JSON_STR_DOWNLOADING_KEY = "str_downloading" ;
    public static String JSON_STR_FINISHED_KEY = "str_finished" ;
    public static String JSON_STR_PAUSE_KEY = "str_paused" ;
    public static String JSON_STR_PENDING_KEY = "str_waiting" ;
    public static String JSON_STR_ERROR_KEY = "str_error" ;
    public static String JSON_STR_NOTICE_KEY = "str_notice" ;
    public static String JSON_STR_MD5_ERR_KEY = "str_md5_error" ;
    public static String JSON_STR_UNKNOWN_KEY = "str_unknown" ;
    public static String JSON_STR_USER_CANCELLED_KEY = "str_cancelled" ;
    /**
     * Every task's notification uses this id; the task id passed as the tag keeps the
     * notifications of different tasks apart.
     */
    public static int    NOTIFICATION_DEFAULT_ID = 1 ;
    public static String JSON_NOTIFICATION_ICON_NAME = "notification_icon_name";
    public static String JSON_SHOULD_SHOW_NOTIFICATION = "should_show_notification";
    public static String JSON_IS_AUTO_OPEN_KEY = "auto_open";
    public static String JSON_CALLBACK_TAG_KEY = "callback_tag";
    /**
     * The three actions are used both for the button intents built in Role and for the
     * IntentFilter that Downloader registers.
     */
    public static String NOTIFINATION_PAUSE_ACTION = "pause.click.downloader.badam" ;
    public static String NOTIFINATION_CANCEL_ACTION = "cancel.click.downloader.badam" ;
    public static String NOTIFINATION_MAIN_ACTION = "main.click.downloader.badam" ;
    public static String NOTIFICATION_TASK_KEY = "taskId" ;
}
