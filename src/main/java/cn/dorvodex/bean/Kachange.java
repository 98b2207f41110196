/*
 * Static, process-wide fields with no instances needed; they keep their values until some code
 * assigns them again.
 */
package cn.dorvodex.bean;

/** 详情页改动的美卡, 返回列表时据此刷新该行 */
public class Kachange {
	/**
	 * -1 is outside any list index, so it can mark that no row is set.
	 */
	public static int kaposition = -1;
	public static int mdel = 0;
	public static int mhaszan = 0;
	public static int mzanshu = 0;
	public static int mpingshu = 0;
	public static String mdesc = "";
	public static String mplaced1 = "";
	public static String mplaced2 = "";
	public static String mpic = "";
}
