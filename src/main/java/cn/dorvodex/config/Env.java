/*
 * Static, mutable device and version values shared across the app. getKey returns the Android id,
 * or an empty string if that field has been set to null.
 */
package cn.dorvodex.config;

public class Env {

	/** 设备标识, 随每个请求发送 */
	public static String MOBILE_KEY = "";
	public static String MOBILE_ANDROID_ID = "";

	public static int MOBILE_WIDTH_PIXEL = 0;
	public static int MOBILE_HEIGHT_PIXIEL = 0;

	/** 服务端最新版本 */
	public static String SYS_VERSION = "";
	public static String HOME_VERSION = "";
	/** 本地最后一次更新首页的版本 */
	public static String LOCAL_HOME_VERSION = "";

	public static String getKey() {
		return MOBILE_ANDROID_ID == null ? "" : MOBILE_ANDROID_ID;
	}
}
