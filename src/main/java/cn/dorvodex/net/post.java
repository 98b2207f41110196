/*
 * Sends a form-encoded POST and returns the reply body as a UTF-8 string. Parameters are built by
 * ParamUtil.getParam from the key, value and sign arrays, either by an explicit doPostUrl call or
 * lazily in doPost. They are then URL-encoded and joined with '&'. readString is shared with
 * UploadUtil to drain response streams.
 */
package cn.dorvodex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Map;

import cn.dorvodex.util.ParamUtil;

/** 表单 POST: 参数经 ParamUtil 签名 */
public class post {

	private String[] keys;
	private String[] values;
	private String[] signs;
	private String url;
	private Map<String, String> params;

	public post(String[] keys, String[] values, String[] signs, String url) {
		this.keys = keys;
		this.values = values;
		this.signs = signs;
		this.url = url;
	}

	public void doPostUrl() throws ParseException, IOException {
		// Stored in params, so later doPost calls reuse it; calling doPostUrl again rebuilds it.
		params = ParamUtil.getParam(keys, values, signs);
	}

	public String doPost() throws ParseException, IOException {
		if (params == null) {
			doPostUrl();
		}
		StringBuilder form = new StringBuilder();
		// For example, {mobile=138, password=a b} becomes mobile=138&password=a+b. Pair order
		// follows the map that ParamUtil returns.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			String v = e.getValue() == null ? "" : e.getValue();
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or above makes getInputStream throw IOException, which propagates to
			// the caller.
			return readString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads until end of stream, closes the stream, and decodes the collected bytes as UTF-8 in
	 * one step, so multi-byte characters split across reads stay intact.
	 */
	static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toString("UTF-8");
	}
}
