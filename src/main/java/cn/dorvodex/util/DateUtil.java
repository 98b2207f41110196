/*
 * Reports whether a yyyy-MM-dd HH:mm:ss time, read in the default zone, is still in the future.
 * Null or unparsable text yields false.
 */
package cn.dorvodex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** 失效时间(yyyy-MM-dd HH:mm:ss)未到返回 true */
	public static boolean compareDate(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).after(new Date());
		} catch (Exception e) {
			return false;
		}
	}
}
