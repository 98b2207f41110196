/*
 * Settings screen hosted in a sliding left menu. It offers a message-push checkbox persisted
 * through FileService, help and about pages opened in SetSkipActivity, the update screen, cache
 * clearing and logout. The two destructive actions first show AlertActivity with request code 98
 * (clear cache) or 99 (logout), and onActivityResult carries them out only on RESULT_OK. The back
 * key needs two presses within two seconds to finish.
 */
package cn.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import com.easemob.chat.EMChatManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingActivity extends SlidingActivity {

	private LeftMenuActivity leftMenu;
	private SlidingMenu menu;

	private CheckBox noticechk;
	private FileService mFileService = new FileService();
	/**
	 * Raw stored setting: "true", "false", or anything else, which counts as checked.
	 */
	private String msgpush;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		noticechk = (CheckBox) findViewById(R.id.set_notice);

		initMsgPush();

		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);

		// Clicks on the menu's items reach leftMenu through menuClick.
		leftMenu = new LeftMenuActivity(this, 8, menu);
		leftMenu.initMenu();
	}

	private void initMsgPush() {
		try {
			// A missing or empty value and any unrecognised text all default to checked; only the
			// exact string "false" unchecks the box. A read exception leaves the checkbox in its
			// layout state.
			msgpush = mFileService.read(Config.MSG_PUSH_INFO);
			if (msgpush == null || msgpush.length() == 0) {
				noticechk.setChecked(true);
			} else {
				if (msgpush.equals("true")) {
					noticechk.setChecked(true);
				} else if (msgpush.equals("false")) {
					noticechk.setChecked(false);
				} else {
					noticechk.setChecked(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClick(View v) {
		switch (v.getId()) {
		case R.id.set_notice:
			// The checkbox has already toggled when the click arrives, so isChecked gives the new
			// state. It is saved as "true" or "false" for initMsgPush to read back.
			if (noticechk.isChecked()) {
				saveMsgPush("true");
			} else {
				saveMsgPush("false");
			}
			break;
		case R.id.set_help:
			Intent helpIntent = new Intent(this, SetSkipActivity.class);
			helpIntent.putExtra("title", "帮助和反馈");
			// Config.WEB_URL_KEY is appended as the page's query string.
			helpIntent.putExtra("url", "http://www.appsite.example/help?" + Config.WEB_URL_KEY);
			startActivity(helpIntent);
			break;
		case R.id.set_women:
			Intent aboutIntent = new Intent(this, SetSkipActivity.class);
			aboutIntent.putExtra("title", "关于我们");
			aboutIntent.putExtra("url", "http://www.appsite.example/about?" + Config.WEB_URL_KEY);
			startActivity(aboutIntent);
			break;
		case R.id.set_checkupdate:
			Intent updateIntent = new Intent(this, SetUpdateActivity.class);
			startActivity(updateIntent);
			break;
		case R.id.set_clean:
			clean();
			break;
		case R.id.set_logout:
			quit();
			break;
		}
	}

	private void saveMsgPush(String msg) {
		try {
			mFileService.save(Config.MSG_PUSH_INFO, msg);
			// The toast appears only if save did not throw.
			Toast.makeText(SettingActivity.this, "设置成功，下次登录后生效",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clean() {
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "提示");
		intent.putExtra("msg", "确定要清除缓存文件吗？");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 98);
	}

	private void cleanexcute() {
		final ProgressDialog dialog = new ProgressDialog(
				SettingActivity.this);
		dialog.setTitle("正在清除缓存文件");
		dialog.setMessage("请稍后...");
		dialog.show();

		// Deletion runs off the UI thread. The two-second sleep keeps the progress dialog up for
		// at least that long, even when there is little to delete.
		new Thread() {
			public void run() {
				try {
					File cacheDir = new File(Config.ALBUM_PATH);
					File[] cacheFiles = cacheDir.listFiles();
					// Only the direct entries of Config.ALBUM_PATH are deleted, and the delete()
					// results are ignored. Any exception is swallowed, and the dialog is still
					// dismissed afterwards.
					for (int i = 0; i < cacheFiles.length; i++) {
						cacheFiles[i].delete();
					}
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		}.start();
	}

	private void quit() {
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "退出");
		intent.putExtra("msg", "确定要退出登录吗？");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 99);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 98:
				cleanexcute();
				break;
			case 99:
				// Logout deletes the saved login file and logs out of EMChatManager. It then
				// resets the static Config user fields so other screens see no user, opens
				// MainActivity and finishes this screen.
				File file = new File(Config.DATA_PATH + Config.LOGIN_USER_INFO);
				if (file.exists()) {
					file.delete();
				}
				EMChatManager.getInstance().logout();
				Config.userid = 0;
				Config.username = "";
				Config.pic = "";
				Config.mobile = "";
				Config.hxpassword = "";
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	}

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}

	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press always
	 * exceeds the 2000 ms window and shows the toast.
	 */
	private long mExitTime;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t=10000 shows the toast. A press at t=11500, 1500 ms later,
			// finishes the screen. A press at t=12500 instead would show the toast again and
			// restart the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
