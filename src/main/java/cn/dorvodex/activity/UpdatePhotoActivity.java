/*
 * Shows the current avatar from Config.pic and lets the user pick a new one through
 * ImageListActivity. The last picked path is uploaded as field "pic" to UPDATE_USER_URL through
 * the UploadUtil singleton, with this activity as listener. On a success status the response goes
 * to AuthenticatorActivity.saveLogin, the avatar is reloaded from Config.pic and the left menu is
 * rebuilt. A sliding left menu (entry 2) and the double-back exit match the other menu screens.
 */
package cn.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.UploadUtil;
import cn.dorvodex.util.Utils;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Profile screen in the left menu (index 2): shows the avatar and uploads a new one picked
 * through the picture picker.
 */
public class UpdatePhotoActivity extends SlidingActivity implements UploadUtil.OnUploadProcessListener {
	private LeftMenuActivity leftMenu;
	private SlidingMenu menu;
	private ImageView photo;
	private ProgressDialog progressDialog;
	private long mExitTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_photo);
		photo = (ImageView) findViewById(R.id.photo_img);
		findViewById(R.id.photo_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdatePhotoActivity.this, ImageListActivity.class);
				// An empty list makes the picker start with nothing selected.
				intent.putStringArrayListExtra("dataList", new ArrayList<String>());
				startActivityForResult(intent, 0);
			}
		});
		progressDialog = new ProgressDialog(this);

		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		leftMenu = new LeftMenuActivity(this, 2, menu);
		leftMenu.initMenu();

		AsyncImageLoader.loadImage(photo, Config.pic);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			ArrayList<String> dataList = data.getStringArrayListExtra("dataList");
			if (dataList != null && dataList.size() > 0) {
				List<String> paths = new ArrayList<String>();
				// Only the last path is uploaded: picks [a, b, c] upload c.
				paths.add(dataList.get(dataList.size() - 1));
				progressDialog.setMessage("正在上传...");
				progressDialog.show();
				// The listener is set before every upload because the shared singleton may have
				// another listener from elsewhere.
				UploadUtil uploadUtil = UploadUtil.getInstance();
				uploadUtil.setOnUploadProcessListener(this);
				// One empty array serves as all three extra parameter arrays, so no extra fields
				// are sent.
				String[] none = {};
				uploadUtil.uploadFile(paths, "pic", Config.UPDATE_USER_URL, none, none, none);
			}
		}
	}

	/**
	 * The progress callbacks do nothing; the dialog only shows a message.
	 */
	@Override
	public void initUpload(int fileSize) {
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Dismissed before any parsing, so every outcome closes the dialog.
		progressDialog.dismiss();
		try {
			if (responseCode == 1) {
				JSONObject dataJson = new JSONObject(message);
				String status = dataJson.getString("status");
				if (Config.SUCCESS.equals(status)) {
					// Config.pic is read again after saveLogin has handled the response.
					AuthenticatorActivity.saveLogin(message);
					AsyncImageLoader.loadImage(photo, Config.pic);
					leftMenu.initMenu();
				} else {
					Toast.makeText(this, Utils.getStatusStr(status), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any response code other than 1 is shown as an upload failure.
				Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// A parse error is only logged; the user sees no message.
			e.printStackTrace();
		}
	}

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A press more than 2000 ms after the last toast shows the toast; a press within that
			// window finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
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
}
