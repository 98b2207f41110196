package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Profile creation after registration: nickname and single ("1") or not single ("2").
 */
public class CreatInformationActivity extends Activity {
	private static String TAG = "CreatInformationActivity";
	private EditText nicknameView;
	private RadioGroup singleGroup;
	private post mPost;
	private String mResult = "";
	private String single;
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creat_information);
		nicknameView = (EditText) findViewById(R.id.info_nickname);
		singleGroup = (RadioGroup) findViewById(R.id.info_single);
	}

	public void clickOnCommit(View view) {
		String username = nicknameView.getText().toString().trim();
		int checked = singleGroup.getCheckedRadioButtonId();
		if (StringUtils.isBlank(username)) {
			showToast("昵称不能为空");
		} else if (checked == -1) {
			showToast("请选择是否单身");
		} else {
			single = checked == R.id.info_single_yes ? "1" : "2";
			new UserUpdateTask().execute(username, single, Config.latitude + "x" + Config.longitude);
		}
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	class UserUpdateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String status = null;
			try {
				String[] keys = new String[] { "username", "single", "position" };
				String[] boolvalues = new String[] { "true", "true", "true" };
				mPost = new post(keys, params, boolvalues, Config.UPDATE_USER_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				status = new JSONObject(mResult).getString("status");
				if (Config.SUCCESS.equals(status)) {
					AuthenticatorActivity.saveLogin(mResult);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return status;
		}

		protected void onPostExecute(String status) {
			if (status != null && status.length() > 0) {
				if (status.equals(Config.SUCCESS)) {
					AuthenticatorActivity.loginChat(CreatInformationActivity.this);
					Intent intent = new Intent(CreatInformationActivity.this, homepageActivity.class);
					intent.putExtra("status", single);
					startActivity(intent);
					finish();
				} else {
					showToast(Utils.getStatusStr(status));
				}
			} else {
				Log.d(TAG, "return status null");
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
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				showToast("再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
