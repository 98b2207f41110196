/*
 * Central static configuration. Server endpoint URLs are built from one base address, and storage
 * paths are derived from external storage. It also holds file-name keys, sharing values and the
 * mutable login and filter state that the rest of the app reads and writes directly. It owns the
 * three-thread pool that AsyncImageLoader uses for image downloads. Every final value is computed
 * once, when the class is first loaded.
 */
package cn.dorvodex.config;

import android.os.Environment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Config {

	/** 服务器地址: system property server.url, e.g. http://127.0.0.1:8080/ */
	public static final String SERVER_URL = System.getProperty("server.url", "http://127.0.0.1:8080/");

	/**
	 * Compared as text, so leading zeros matter; Utils.getStatusStr has no entry for it and would
	 * return its generic message.
	 */
	public static final String SUCCESS = "000000";

	public static final String UPDATE_USER_URL = SERVER_URL + "user/update";
	public static final String USER_LOGIN_URL = SERVER_URL + "user/login";
	public static final String USER_REG_URL = SERVER_URL + "user/reg";
	public static final String GET_VCODE_URL = SERVER_URL + "user/vcode";
	public static final String GET_URSER_URL = SERVER_URL + "user/get";

	public static final String SYS_ANDROID_VERSION = SERVER_URL + "sys/version";
	public static final String GET_START_URL = SERVER_URL + "sys/start";
	public static final String SYS_BADGE_URL = SERVER_URL + "sys/badge";
	public static final String SYS_NOTICE_URL = SERVER_URL + "sys/notice";

	public static final String KA_LIST_URL = SERVER_URL + "ka/lists";
	public static final String GET_KA_URL = SERVER_URL + "ka/get";
	public static final String KA_CREATE_URL = SERVER_URL + "ka/create";
	public static final String KA_UPDATE_URL = SERVER_URL + "ka/update";
	public static final String KA_DELETE_URL = SERVER_URL + "ka/del";
	public static final String KA_ZAN_URL = SERVER_URL + "ka/zan";
	public static final String KA_ZAN_CANCEL_URL = SERVER_URL + "ka/zan_cancel";
	public static final String KA_PING_URL = SERVER_URL + "ka/ping";
	public static final String KA_PING_LISTS_URL = SERVER_URL + "ka/ping_lists";
	public static final String KA_PING_CANCEL_URL = SERVER_URL + "ka/ping_cancel";
	public static final String KA_REPORT_URL = SERVER_URL + "ka/report";

	public static final String STATUS_LISTS_URL = SERVER_URL + "status/lists";
	public static final String STATUS_GET_URL = SERVER_URL + "status/get";
	public static final String STATUS_CREATE_URL = SERVER_URL + "status/create";
	public static final String STATUS_DEL_URL = SERVER_URL + "status/del";
	public static final String STATUS_ZAN_URL = SERVER_URL + "status/zan";
	public static final String STATUS_ZAN_CANCEL_URL = SERVER_URL + "status/zan_cancel";
	public static final String STATUS_PING_URL = SERVER_URL + "status/ping";
	public static final String STATUS_PING_LISTS_URL = SERVER_URL + "status/ping_lists";
	public static final String STATUS_PING_CANCEL_URL = SERVER_URL + "status/ping_cancel";

	public static final String SNS_FRIEND_LISTS_URL = SERVER_URL + "sns/friend_lists";
	public static final String SNS_FRIEND_DEL_URL = SERVER_URL + "sns/friend_del";
	public static final String SNS_FRIEND_BLACK_URL = SERVER_URL + "sns/friend_black";
	public static final String SNS_FRIEND_DONE_URL = SERVER_URL + "sns/friend_done";
	public static final String SNS_FRIEND_APPLY_URL = SERVER_URL + "sns/friend_apply";
	public static final String SNS_FRIEND_APPLY_LISTS_URL = SERVER_URL + "sns/friend_apply_lists";
	public static final String SNS_CONTACTS_URL = SERVER_URL + "sns/contacts";

	/** 附加在网页地址后的参数 */
	public static final String WEB_URL_KEY = "from=android";

	/** 本地存储目录 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/dorvodex/";
	/**
	 * Subfolders of ROOT_PATH, fixed at class load. ALBUM_PATH holds image files named by URL hash
	 * (ImageFileCache and SaveImg), and DATA_PATH holds FileService's text files. The directories
	 * are created on demand by SaveImg.download and FileService.save, not here.
	 */
	public static final String ALBUM_PATH = ROOT_PATH + "album/";
	public static final String ALBUM_PATH_TEMP = ROOT_PATH + "temp/";
	public static final String DATA_PATH = ROOT_PATH + "data/";

	/**
	 * Plain names without directories; FileService.read and save resolve such a name under
	 * DATA_PATH.
	 */
	public static final String LOGIN_USER_INFO = "login_user_info";
	public static final String HOME_START_PIC = "home_start_pic";
	public static final String LOGIN_START_PIC = "login_start_pic";
	public static final String HOME_VERSION_FILE = "home_version";
	public static final String MSG_PUSH_INFO = "msg_push_info";

	/** 分享 */
	public static final String qqAppId = "qq_app_id";
	public static final String qqAppKey = "qq_app_key";
	public static final String wxAppId = "wx_app_id";
	public static final String wxAppSecret = "wx_app_secret";
	public static final String shareContent = "快来和我一起玩吧";

	/** 当前登录用户 */
	public static int userid = 0;
	/**
	 * Login state shared by every thread without synchronization. It starts as 0 and empty
	 * strings, and the code that logs in or out writes these fields directly.
	 */
	public static String username = "";
	public static String pic = "";
	public static String mobile = "";
	public static String hxpassword = "";
	public static String token = "";

	/** 首页筛选: gender 0 全部 1 男 2 女, samecity 1 同城 */
	public static int gender = 0;
	public static int samecity = 0;

	/**
	 * Start at 0 and are overwritten directly by whatever stores a location.
	 */
	public static double latitude = 0;
	public static double longitude = 0;

	public static String STATUS_CREATE_CONTENT = "";
	public static boolean newfriend = false;

	/** 图片下载线程池 */
	public static final ImagePool threadPooimg = new ImagePool();

	/**
	 * Wraps a fixed pool of three worker threads created when Config loads. At most three tasks
	 * run at once; the others wait in the pool's queue.
	 */
	public static class ImagePool {
		private final ExecutorService pool = Executors.newFixedThreadPool(3);

		/**
		 * Queues the task and returns at once. The task runs on a worker thread, so any UI work
		 * must be posted back to the main thread, as AsyncImageLoader does with its Handler.
		 */
		public void execute(Runnable task, String tag) {
			pool.execute(task);
		}
	}
}
