/*
 * Shows the installed system and home version numbers, fetches the latest ones from the server in
 * the background, and reveals an update row for each one that differs. onCreate binds the views,
 * hides both update rows and starts getsysdata. That task's onPostExecute stores the server values
 * in systxt and hometxt and sets sysflg or homeflg to 1 on a mismatch. updateVerClick opens a
 * confirmation AlertActivity only when the matching flag is 1. On confirmation, onActivityResult
 * opens this app's store listing and closes the screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.net.post;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetUpdateActivity extends Activity {

	private String systxt, hometxt;
	private View iegoback = null;

	/**
	 * Set to 1 only by onPostExecute when the server's system version differs from
	 * Env.SYS_VERSION. While it stays 0, including after a failed request, taps on the system row
	 * do nothing.
	 */
	private int sysflg = 0;
	private int homeflg = 0;

	RelativeLayout sysrel = null;
	RelativeLayout homerel = null;

	TextView systxtold = null;
	TextView systxtnow = null;
	TextView hometxtold = null;
	TextView hometxtnow = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_update);

		iegoback = findViewById(R.id.iconleft);

		systxtold = (TextView) findViewById(R.id.update_sys_txtold);
		systxtnow = (TextView) findViewById(R.id.update_sys_txtnow);
		systxtold.setText(Env.SYS_VERSION);

		hometxtold = (TextView) findViewById(R.id.update_home_txtold);
		hometxtnow = (TextView) findViewById(R.id.update_home_txtnow);
		hometxtold.setText(Env.HOME_VERSION);

		sysrel = (RelativeLayout) findViewById(R.id.rel_sys_ver);
		homerel = (RelativeLayout) findViewById(R.id.rel_home_ver);
		// Both rows stay hidden until a fetched version differs from the installed one.
		sysrel.setVisibility(View.GONE);
		homerel.setVisibility(View.GONE);

		iegoback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Started after every view is bound, because onPostExecute writes into those views.
		new getsysdata().execute();
	}

	/**
	 * Handles taps on the two version rows. Request codes 98 and 99 let onActivityResult tell the
	 * two confirmations apart.
	 */
	public void updateVerClick(View v) {
		switch (v.getId()) {
		case R.id.line_sys_ver:
			if (sysflg == 1) {
				Intent intent = new Intent(this, AlertActivity.class);
				intent.putExtra("title", "系统版本");
				intent.putExtra("msg", "系统版本新版本更新");
				intent.putExtra("ok", "确定");
				intent.putExtra("cancel", true);
				startActivityForResult(intent, 98);
			}
			break;
		case R.id.line_home_ver:
			if (homeflg == 1) {
				Intent intent = new Intent(this, AlertActivity.class);
				intent.putExtra("title", "首页版本");
				intent.putExtra("msg", "首页版本新版本更新");
				intent.putExtra("ok", "确定");
				intent.putExtra("cancel", true);
				startActivityForResult(intent, 99);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 98:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
				finish();
				break;
			case 99:
				Intent intenthome = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intenthome);
				finish();
				break;
			}
		}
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

	private class getsysdata extends AsyncTask<Void, Void, Map> {

		@Override
		protected Map doInBackground(Void... params) {
			// Empty arrays, so the version request is sent without parameters.
			String[] keys = {};
			String[] values = {};
			String[] signs = {};

			Map ret = null;
			try {
				post mPost = new post(keys, values, signs,
						Config.SYS_ANDROID_VERSION);
				mPost.doPostUrl();
				String mResult = mPost.doPost();

				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				// Any other status, a missing field or a parse error (caught below) leaves ret
				// null, so onPostExecute changes nothing on screen.
				if (status != null && status.length() > 0
						&& status.equals(Config.SUCCESS)) {
					JSONObject data = dataJson.getJSONObject("data");
					ret = new HashMap<String, String>(2);
					ret.put("sys_version", data.getString("sys_version"));
					ret.put("home_version", data.getString("home_version"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Map ret) {
			super.onPostExecute(ret);
			if (ret != null) {
				systxt = ret.get("sys_version").toString();
				hometxt = ret.get("home_version").toString();
				// Both "now" labels get the same fixed text first. A mismatch only reveals the row
				// and sets the flag; it does not change this text.
				systxtnow.setText("当前已是最新版本");
				hometxtnow.setText("当前已是最新版本");

				// Plain string inequality, so any difference marks an update, even when the
				// server's version is older.
				if (!systxt.equals(Env.SYS_VERSION)) {
					sysrel.setVisibility(View.VISIBLE);
					sysflg = 1;
				}
				if (!hometxt.equals(Env.HOME_VERSION)) {
					homerel.setVisibility(View.VISIBLE);
					homeflg = 1;
				}
			}
		}

	}

}
