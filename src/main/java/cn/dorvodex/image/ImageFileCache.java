/*
 * Maps an image URL to a file in ALBUM_PATH named by the URL's lowercase hex MD5, and decodes that
 * file if it exists. SaveImg writes to the same getFile location.
 */
package cn.dorvodex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import cn.dorvodex.config.Config;
import cn.dorvodex.util.Md5;

/** 图片文件缓存: Config.ALBUM_PATH 下, 文件名为地址的 MD5 */
public class ImageFileCache {

	static File getFile(String url) {
		return new File(Config.ALBUM_PATH, Md5.getMD5Str(url));
	}

	public Bitmap getImageFile(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = getFile(url);
		// decodeFile can still return null for an unreadable file, which callers treat the same as
		// a miss.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
