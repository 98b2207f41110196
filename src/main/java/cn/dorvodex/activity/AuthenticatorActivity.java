/*
 * Reads a phone number and password and, depending on the mode, either logs in or asks the server
 * for a verification code. Requests go through UserTask, which posts on a background thread and
 * calls onSuccess only when the status is Config.SUCCESS. After a login, loggedIn runs saveLogin,
 * which stores the reply and fills Config, then loginChat, which reads Config.hxpassword, and then
 * opens the home screen. Registration instead hands the number and password to
 * VerificationActivity. CreatInformationActivity reuses showToast, UserTask and loggedIn. Back
 * must be pressed twice within 2 s to close the screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;
import cn.dorvodex.util.XgUtil;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Login (mode 1) and register (mode 2) on one screen; the tabs switch between them.
 */
public class AuthenticatorActivity extends Activity {
	private static String TAG = "AuthenticatorActivity";
	private int mode;
	private TextView loginTab, registerTab;
	private EditText mobileView, passwordView;
	private Button commit;
	private String mobile, password;
	private long mExitTime;

	/**
	 * Mode 1 is login and 2 is register; clickOnCommit treats any mode other than 1 as
	 * registration.
	 */
	public static void startFrom(Context context, int mode) {
		Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra("mode", mode);
		context.startActivity(intent);
	}

	/**
	 * Saves a login reply as LOGIN_USER_INFO and fills Config from its data, the way StartActivity
	 * reads it back.
	 */
	static void saveLogin(String reply) throws Exception {
		// A reply without data throws before the file is written; a missing field inside data
		// throws after the save, leaving the Config fields that follow it unchanged.
		JSONObject data = new JSONObject(reply).getJSONObject("data");
		new FileService().save(Config.LOGIN_USER_INFO, reply);
		Config.userid = data.getInt("userid");
		Config.username = data.getString("username");
		Config.pic = data.getString("pic");
		Config.mobile = data.getString("mobile");
		Config.hxpassword = data.getString("hxpassword");
	}

	/** Chat login and push, as StartActivity does for a restored login. */
	static void loginChat(final Activity activity) {
		// With no chat password in Config, both the chat login and the push service are skipped.
		if (Config.hxpassword != null && Config.hxpassword.length() > 0) {
			EMChatManager.getInstance().login(Config.userid + "", Config.hxpassword, new EMCallBack() {
				@Override
				public void onSuccess() {
					// Loading of groups and conversations is posted to the activity's UI thread
					// instead of running on the callback's thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
						}
					});
				}

				@Override
				public void onProgress(int arg0, String arg1) {
				}

				@Override
				public void onError(int arg0, String arg1) {
				}
			});
			// The push service starts right after the login call is made, without waiting for its
			// callback.
			XgUtil.startXgService(activity.getApplicationContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authenticator);
		loginTab = (TextView) findViewById(R.id.auth_tab_login);
		registerTab = (TextView) findViewById(R.id.auth_tab_register);
		mobileView = (EditText) findViewById(R.id.auth_mobile);
		passwordView = (EditText) findViewById(R.id.auth_password);
		commit = (Button) findViewById(R.id.auth_commit);
		// A missing "mode" extra opens the login tab.
		setMode(getIntent().getIntExtra("mode", 1));
	}

	private void setMode(int m) {
		mode = m;
		// The tab for the current mode is white and the other tab is dimmed.
		loginTab.setTextColor(m == 1 ? Color.WHITE : Color.parseColor("#A0E0C8"));
		registerTab.setTextColor(m == 2 ? Color.WHITE : Color.parseColor("#A0E0C8"));
		commit.setText(m == 1 ? "登录" : "下一步");
	}

	public void switchMode(View view) {
		setMode(view.getId() == R.id.auth_tab_register ? 2 : 1);
	}

	public void clickOnCommit(View view) {
		// Only the number is trimmed; the password is sent as typed, although a password of only
		// spaces still fails the blank check.
		mobile = mobileView.getText().toString().trim();
		password = passwordView.getText().toString();
		if (StringUtils.isBlank(mobile)) {
			showToast(this, "手机号不能为空");
		} else if (StringUtils.isBlank(password)) {
			showToast(this, "密码不能为空");
		} else if (mode == 1) {
			// Login posts mobile and password in the same order as the keys; the reply goes
			// straight to loggedIn.
			new UserTask(this, Config.USER_LOGIN_URL, "mobile", "password") {
				void onSuccess(String reply) throws Exception {
					loggedIn(AuthenticatorActivity.this, reply, new Intent(AuthenticatorActivity.this, homepageActivity.class));
				}
			}.execute(mobile, password);
		} else if (!FriendSearchActivity.IsUserNumber(mobile)) {
			// Only registration checks the number format; login sends any non-blank number.
			showToast(this, "请输入正确的手机号");
		} else {
			// 请求发送验证码
			new UserTask(this, Config.GET_VCODE_URL, "mobile") {
				void onSuccess(String reply) {
					VerificationActivity.startFrom(AuthenticatorActivity.this, mobile, password);
					// Finishing means that leaving the verification screen does not return to this
					// form.
					finish();
				}
			}.execute(mobile);
		}
	}

	static void showToast(Context context, String text) {
		// The toast uses the application context and is centred on screen.
		Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** Saves the login reply, logs chat in, opens the home feed with home and closes activity. */
	static void loggedIn(Activity activity, String reply, Intent home) throws Exception {
		// saveLogin must come first because loginChat reads the Config values it fills; if it
		// throws, nothing below runs and UserTask only logs the error.
		saveLogin(reply);
		loginChat(activity);
		activity.startActivity(home);
		activity.finish();
	}

	/** Posts the params under keys to url; success runs onSuccess, a failure status shows as a toast. */
	abstract static class UserTask extends AsyncTask<String, Void, String> {
		/**
		 * The caller passes params in the same order as keys, one value per key.
		 */
		private final Activity activity;
		private final String url;
		private final String[] keys;

		UserTask(Activity activity, String url, String... keys) {
			this.activity = activity;
			this.url = url;
			this.keys = keys;
		}

		abstract void onSuccess(String reply) throws Exception;

		@Override
		protected String doInBackground(String... params) {
			try {
				String[] signs = new String[keys.length];
				// One sign flag per key, all "true", passed to post alongside keys and params.
				Arrays.fill(signs, "true");
				post mPost = new post(keys, params, signs, url);
				mPost.doPostUrl();
				// doPostUrl is called before doPost; any exception makes the reply null.
				return mPost.doPost();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String reply) {
			try {
				// A null or non-JSON reply throws here and is only logged, so the user sees no
				// toast.
				String status = new JSONObject(reply).getString("status");
				if (Config.SUCCESS.equals(status)) {
					onSuccess(reply);
				} else {
					showToast(activity, Utils.getStatusStr(status));
				}
			} catch (Exception e) {
				Log.d(TAG, "bad reply: " + reply, e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always shows the hint; a second press
			// within 2000 ms finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				showToast(this, "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
