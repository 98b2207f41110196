package cn.dorvodex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in once per JVM on a free loopback port and resets the app's login between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (System.getProperty("server.url") == null) {
			server = ApiServer.start(0);
			System.setProperty("server.url", "http://127.0.0.1:" + server.port() + "/");
		}
	}

	@Before
	public void resetLogin() {
		Config.userid = 0;
		Config.username = "";
		Config.pic = "";
		Config.mobile = "";
		Config.hxpassword = "";
		new File(Config.DATA_PATH + Config.LOGIN_USER_INFO).delete();
	}

	/** Posts to the server as the current Config user, like the app does, and returns the reply. */
	protected static JSONObject call(String url, String... keyValues) throws Exception {
		String[] keys = new String[keyValues.length / 2], values = new String[keys.length], signs = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keyValues[2 * i];
			values[i] = keyValues[2 * i + 1];
			signs[i] = "true";
		}
		cn.dorvodex.net.post p = new cn.dorvodex.net.post(keys, values, signs, url);
		p.doPostUrl();
		return new JSONObject(p.doPost());
	}

	/** Registers a new user through the server's code flow and logs the app in as that user. */
	protected static int register(String mobile, String name) throws Exception {
		call(Config.GET_VCODE_URL, "mobile", mobile);
		call(Config.USER_REG_URL, "mobile", mobile, "vecode", server().codeFor(mobile), "password", "pw" + mobile, "position", "30.5x114.3");
		return login(mobile, name);
	}

	protected static int login(String mobile, String name) throws Exception {
		Config.userid = 0;
		JSONObject reply = call(Config.USER_LOGIN_URL, "mobile", mobile, "password", "pw" + mobile);
		JSONObject data = reply.getJSONObject("data");
		Config.userid = data.getInt("userid");
		Config.mobile = mobile;
		Config.hxpassword = data.getString("hxpassword");
		if (name != null) {
			reply = call(Config.UPDATE_USER_URL, "username", name, "single", "1");
		}
		Config.username = reply.getJSONObject("data").getString("username");
		new FileService().save(Config.LOGIN_USER_INFO, reply.toString());
		return Config.userid;
	}

	/** Sends files and unsigned fields through the upload the app uses and returns the reply's data. */
	protected static JSONObject upload(java.util.List<String> files, String fileKey, String url, String[] keys, String[] values) throws Exception {
		final String[] body = new String[1];
		String[] signs = new String[keys.length];
		java.util.Arrays.fill(signs, "false");
		cn.dorvodex.net.UploadUtil up = cn.dorvodex.net.UploadUtil.getInstance();
		up.setOnUploadProcessListener(new cn.dorvodex.net.UploadUtil.OnUploadProcessListener() {
			public void initUpload(int size) {
			}

			public void onUploadProcess(int size) {
			}

			public void onUploadDone(int code, String msg) {
				body[0] = msg;
			}
		});
		up.uploadFile(files, fileKey, url, keys, values, signs);
		for (int i = 0; i < 1000 && body[0] == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return new JSONObject(body[0]).getJSONObject("data");
	}

	protected static ApiServer server() {
		return server;
	}

	/** Lets background tasks finish and runs what they posted to the main thread. */
	protected static void settle() {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** All visible texts of a view tree, joined with '|'. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
