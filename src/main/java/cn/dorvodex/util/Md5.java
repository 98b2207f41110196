/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits, which ImageFileCache uses
 * as file names.
 */
package cn.dorvodex.util;

import java.security.MessageDigest;

public class Md5 {

	/** 小写十六进制的 MD5 */
	public static String getMD5Str(String str) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				// Masking with 0xff keeps each byte non-negative, so -1 prints as "ff".
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
