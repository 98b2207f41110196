/*
 * Reuses the CreateMakarActivity form to edit an existing item. onCreate relabels the title and
 * button, reads kaid and kuserid, and starts getKaTask. That task fills the inherited fields and
 * calls showForm. Saving posts to KA_UPDATE_URL with kaid added to the inherited keys and values.
 * Both a successful save and goBack reopen KagetDetailActivity.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONObject;

/**
 * 编辑美卡：与制作美卡同一表单，先用 GET_KA_URL 填好，保存后回到美卡详情。
 */
public class UpdateKaActivity extends CreateMakarActivity {
	/**
	 * picurl stays empty until the server returns a picture, so hasPic relies on the superclass
	 * until then.
	 */
	private String kaid, kauserid, picurl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.makar_title)).setText("编辑美卡");
		((TextView) findViewById(R.id.iconright)).setText("保存");
		kaid = getIntent().getStringExtra("kaid");
		kauserid = getIntent().getStringExtra("kuserid");
		new getKaTask().execute();
	}

	@Override
	protected boolean hasPic() {
		// An existing server picture counts, so the form can be saved without picking a new local
		// one.
		return picurl.length() > 0 || super.hasPic();
	}

	@Override
	protected String[] getKeys() {
		// The key and the value are each appended at the end of their arrays, so they stay paired
		// by position.
		return (String[]) ArrayUtils.add(super.getKeys(), "kaid");
	}

	@Override
	protected String[] getValues() {
		return (String[]) ArrayUtils.add(super.getValues(), kaid);
	}

	@Override
	protected String getUrl() {
		return Config.KA_UPDATE_URL;
	}

	@Override
	protected void onSaved(JSONObject data) {
		// A successful save ignores the response data and goes back to the detail screen.
		goBack();
	}

	/** 返回美卡详情（详情页打开编辑时已关闭） */
	@Override
	protected void goBack() {
		Intent intent = new Intent(this, KagetDetailActivity.class);
		intent.putExtra("kaid", kaid);
		intent.putExtra("kauserid", kauserid);
		startActivity(intent);
		finish();
	}

	private class getKaTask extends AsyncTask<Void, Void, JSONObject> {
		private String errorlog = "";

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				String[] keys = { "kaid", "kauserid" };
				String[] values = { kaid, kauserid };
				String[] signs = { "true", "true" };
				post mPost = new post(keys, values, signs, Config.GET_KA_URL);
				mPost.doPostUrl();
				// doPostUrl is called before doPost reads the response, which is parsed as JSON.
				JSONObject dataJson = new JSONObject(mPost.doPost());
				String status = dataJson.getString("status");
				if (Config.SUCCESS.equals(status)) {
					return dataJson.getJSONObject("data");
				}
				// Non-success status codes become a readable message; exceptions below replace it
				// with the network message.
				errorlog = Utils.getStatusStr(status);
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			// With no data the form is left unfilled; the toast appears only when a message was
			// set.
			if (data == null) {
				if (errorlog.length() > 0) {
					Toast.makeText(UpdateKaActivity.this, errorlog, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			content = data.optString("content");
			proviceid = data.optInt("addr_level1");
			provicename = data.optString("addr_level1_name");
			townid = data.optInt("addr_level2");
			townname = data.optString("addr_level2_name");
			sexed = data.optInt("gender") + "";
			picurl = data.optString("pic");
			showForm();
			// The server picture is loaded only if no local picture has been chosen, so it does
			// not overwrite a new pick.
			if (picpath.length() == 0) {
				AsyncImageLoader.loadImage(pic, picurl);
			}
		}
	}
}
