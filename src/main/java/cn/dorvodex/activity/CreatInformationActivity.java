/*
 * Collects a nickname and a single/not-single choice after registration and posts them with
 * AuthenticatorActivity.UserTask. A successful reply goes through AuthenticatorActivity.loggedIn,
 * just like a login reply: it is saved, Config is filled, the chat login starts, and the home
 * screen opens with a "status" extra. Back must be pressed twice within 2 s to close the screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.dorvodex.config.Config;

import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang.StringUtils;

/**
 * Profile creation after registration: nickname and single ("1") or not single ("2").
 */
public class CreatInformationActivity extends Activity {
	private EditText nicknameView;
	private RadioGroup singleGroup;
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
			AuthenticatorActivity.showToast(this, "昵称不能为空");
		} else if (checked == View.NO_ID) {
			AuthenticatorActivity.showToast(this, "请选择是否单身");
		} else {
			// Any checked button other than the yes button maps to "2".
			String single = checked == R.id.info_single_yes ? "1" : "2";
			// The home screen receives the same single value under "status".
			final Intent home = new Intent(this, homepageActivity.class).putExtra("status", single);
			new AuthenticatorActivity.UserTask(this, Config.UPDATE_USER_URL, "username", "single") {
				void onSuccess(String reply) throws Exception {
					// loggedIn passes this reply to saveLogin, so the update reply needs the same
					// data fields (userid, username, pic, mobile, hxpassword); if a field is
					// missing, saveLogin throws and UserTask only logs it.
					AuthenticatorActivity.loggedIn(CreatInformationActivity.this, reply, home);
				}
			}.execute(username, single);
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
			// Same two-press exit as the login screen: a press more than 2000 ms after the last
			// one only shows the hint.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				AuthenticatorActivity.showToast(this, "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
