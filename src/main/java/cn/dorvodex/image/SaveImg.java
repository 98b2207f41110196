/*
 * Downloads an image URL into the file cache location from ImageFileCache.getFile. The body goes
 * to a temporary file first and is then renamed into place. An existing cached file short-circuits
 * the download.
 */
package cn.dorvodex.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.dorvodex.config.Config;

/** 下载图片到文件缓存 */
public class SaveImg implements Runnable {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public void run() {
		download(url);
	}

	/** 已缓存或下载成功返回 true */
	static boolean download(String url) {
		File file = ImageFileCache.getFile(url);
		if (file.exists()) {
			return true;
		}
		File dir = new File(Config.ALBUM_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The thread id in the temp name keeps two pool threads fetching the same URL from writing
		// into one file, and the final rename means a cached name only ever appears for a
		// completed download.
		File tmp = new File(dir, file.getName() + ".tmp" + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the partial temp file is removed, so a half-written image is never
			// left in the cache.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
