/*
 * Uploads files plus signed form fields as multipart/form-data, using a new thread for each call,
 * and reports to a listener on the main thread. uploadFile captures the current listener and
 * builds the fields with ParamUtil.getParam. upload writes the text parts, then each file as a
 * part under fileKey, then the closing boundary, and reads the reply with post.readString. The
 * listener receives initUpload with the total byte count, onUploadProcess with running totals,
 * then one onUploadDone. That call carries code 1 with the reply body, or code 2 with an error
 * message.
 */
package cn.dorvodex.net;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.dorvodex.util.ParamUtil;

/** 签名参数加文件, multipart/form-data 后台上传, 结果在主线程回调 */
public class UploadUtil {

	private static final int UPLOAD_SUCCESS_CODE = 1;
	private static final int UPLOAD_FAIL_CODE = 2;

	/**
	 * Lazily created single instance. The listener field is shared, so a later
	 * setOnUploadProcessListener replaces the previous caller's listener.
	 */
	private static UploadUtil uploadUtil;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnUploadProcessListener onUploadProcessListener;

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.onUploadProcessListener = listener;
	}

	public void uploadFile(final List<String> paths, final String fileKey, final String url,
			final String[] keys, final String[] values, final String[] signs) {
		// Captured before the thread starts, so a listener set later for another upload does not
		// receive this upload's events.
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			public void run() {
				try {
					String body = upload(paths, fileKey, url, ParamUtil.getParam(keys, values, signs), listener);
					done(listener, UPLOAD_SUCCESS_CODE, body);
				} catch (Exception e) {
					e.printStackTrace();
					done(listener, UPLOAD_FAIL_CODE, "上传失败：" + e.getMessage());
				}
			}
		}).start();
	}

	private String upload(List<String> paths, String fileKey, String url, Map<String, String> params,
			final OnUploadProcessListener listener) throws Exception {
		// A fresh random boundary for each request; a part containing that exact text would break
		// the framing.
		String boundary = UUID.randomUUID().toString();
		long total = 0;
		for (String p : paths) {
			total += new File(p).length();
		}
		// Summed as a long but cast to int, so a total above Integer.MAX_VALUE bytes wraps to a
		// wrong, possibly negative, size.
		final int fileSize = (int) total;
		// Posted before the connection opens. The main looper runs posts in order, so initUpload
		// always comes before any progress call.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.initUpload(fileSize);
			}
		});
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// Text fields go first, one part each, with null values sent as empty; for example,
			// key "mobile" becomes a part named mobile whose body is its value followed by CRLF.
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			// sent accumulates across all files, so progress climbs toward fileSize instead of
			// restarting for each file. For example, files of 10000 and 5000 bytes typically
			// report 8192, 10000, then 15000.
			int sent = 0;
			for (String p : paths) {
				File file = new File(p);
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey
						+ "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						sent += n;
						// Copied into a final local so each posted Runnable reports the count at
						// this moment, not a later total.
						final int progress = sent;
						handler.post(new Runnable() {
							public void run() {
								if (listener != null) listener.onUploadProcess(progress);
							}
						});
					}
				} finally {
					in.close();
				}
				// CRLF ends the file's bytes before the next boundary line.
				out.write("\r\n".getBytes());
			}
			// The trailing "--" after the boundary marks the end of the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes());
			out.close();
			// Reading the response completes the request. An HTTP error status makes
			// getInputStream throw, which uploadFile turns into code 2.
			return post.readString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Both outcomes go through the main-thread handler, so onUploadDone runs after every progress
	 * post already queued.
	 */
	private void done(final OnUploadProcessListener listener, final int code, final String msg) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onUploadDone(code, msg);
			}
		});
	}

	public interface OnUploadProcessListener {
		void initUpload(int fileSize);

		void onUploadProcess(int uploadSize);

		void onUploadDone(int responseCode, String message);
	}
}
