/*
 * Holds a form with one picture, a description, a location and a gender. Each field opens its own
 * picker screen for a result, and onActivityResult stores the returned value by request code and
 * then redraws the form with showForm. Save checks the picture and description, then uploads the
 * picture together with the paired arrays from getKeys and getValues through the shared UploadUtil
 * instance, with this activity as the listener. onUploadDone parses the reply and, when the status
 * is Config.SUCCESS, calls onSaved. The protected hooks let a subclass change the endpoint, the
 * fields, the checks and what happens on success or back.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.net.UploadUtil;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 制作美卡：一张图片、描述、地点、性别，上传成功后进入分享页。UpdateKaActivity 继承它来编辑美卡。
 */
public class CreateMakarActivity extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
	/**
	 * Request codes that onActivityResult uses to tell which picker answered.
	 */
	private static final int PIC_FLG = 0, CONTENT_FLG = 1, CITY_FLG = 2, SEX_FLG = 3;
	protected ImageView pic;
	protected TextView contentTxt, cityTxt, sexTxt;
	/**
	 * Empty strings and gender "0" mean nothing has been chosen yet; showForm shows a blank for
	 * any gender other than "1" or "2".
	 */
	protected String picpath = "", content = "", sexed = "0", provicename = "", townname = "";
	protected int proviceid = 0, townid = 0;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_makar);

		pic = (ImageView) findViewById(R.id.makar_pic);
		// 图片为屏幕宽度的正方形，下面的选项区与描述、地点、性别子页面等高
		ViewGroup.LayoutParams params = pic.getLayoutParams();
		// The picture is a square as wide as the screen.
		params.width = Env.MOBILE_WIDTH_PIXEL;
		params.height = Env.MOBILE_WIDTH_PIXEL;
		pic.setLayoutParams(params);
		contentTxt = (TextView) findViewById(R.id.makar_content_txt);
		cityTxt = (TextView) findViewById(R.id.makar_city_txt);
		sexTxt = (TextView) findViewById(R.id.makar_sex_txt);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");

		pic.setOnClickListener(this);
		findViewById(R.id.iconleft).setOnClickListener(this);
		findViewById(R.id.iconright).setOnClickListener(this);
		findViewById(R.id.makar_content).setOnClickListener(this);
		findViewById(R.id.makar_city).setOnClickListener(this);
		findViewById(R.id.makar_sex).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iconleft:
			goBack();
			break;
		case R.id.iconright:
			save();
			break;
		case R.id.makar_pic:
			ArrayList<String> list = new ArrayList<String>();
			// The current picture, if any, is passed in so the picker opens with it already
			// selected.
			if (picpath.length() > 0) {
				list.add(picpath);
			}
			intent = new Intent(this, ImageListActivity.class);
			intent.putStringArrayListExtra("dataList", list);
			startActivityForResult(intent, PIC_FLG);
			break;
		case R.id.makar_content:
			intent = new Intent(this, CreateContentActivity.class);
			intent.putExtra("txt", content);
			startActivityForResult(intent, CONTENT_FLG);
			break;
		case R.id.makar_city:
			intent = new Intent(this, CreateCityActivity.class);
			// Ids are sent as strings but read back as ints from the result.
			intent.putExtra("mproviceid", proviceid + "");
			intent.putExtra("mtownid", townid + "");
			startActivityForResult(intent, CITY_FLG);
			break;
		case R.id.makar_sex:
			intent = new Intent(this, CreateSexActivity.class);
			intent.putExtra("sexed", sexed);
			startActivityForResult(intent, SEX_FLG);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or one that returns no data leaves the form unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case PIC_FLG:
			// 只用一张图片：取最后选中的那张
			ArrayList<String> list = data.getStringArrayListExtra("dataList");
			if (list != null && list.size() > 0) {
				// Several selections keep only the last; for example, [a, b, c] gives c.
				picpath = list.get(list.size() - 1);
				pic.setTag(picpath); // 编辑时晚到的原图不再覆盖它
				pic.setImageBitmap(ImageListActivity.loadBitmap(picpath, Env.MOBILE_WIDTH_PIXEL));
			}
			break;
		case CONTENT_FLG:
			content = data.getStringExtra("txt");
			break;
		case CITY_FLG:
			proviceid = data.getIntExtra("mproviceid", 0);
			provicename = data.getStringExtra("mprovicename");
			townid = data.getIntExtra("mtownid", 0);
			townname = data.getStringExtra("mtownname");
			break;
		case SEX_FLG:
			sexed = data.getStringExtra("sexed");
			break;
		}
		showForm();
	}

	protected void showForm() {
		contentTxt.setText(content);
		cityTxt.setText((provicename + " " + townname).trim());
		// "1" shows 男, "2" shows 女, and anything else shows nothing.
		sexTxt.setText("1".equals(sexed) ? "男" : "2".equals(sexed) ? "女" : "");
	}

	protected boolean hasPic() {
		return picpath.length() > 0;
	}

	protected String[] getKeys() {
		return new String[] { "content", "addr_level1", "addr_level1_name", "addr_level2", "addr_level2_name", "gender" };
	}

	protected String[] getValues() {
		// Values are paired with getKeys by index, so both arrays must keep the same order; an
		// unset location is sent as "0" with an empty name.
		return new String[] { content, proviceid + "", provicename, townid + "", townname, sexed };
	}

	protected String getUrl() {
		return Config.KA_CREATE_URL;
	}

	private void save() {
		// The picture is checked before the description, and only the first failing check is
		// shown.
		String msg = !hasPic() ? "请选择美卡图片" : (content == null || content.length() == 0) ? "描述的内容不能为空" : null;
		if (msg != null) {
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtra("title", "提示");
			intent.putExtra("msg", msg);
			intent.putExtra("ok", "确定");
			intent.putExtra("cancel", false);
			// The alert is started without waiting for a result, so the form stays open and keeps
			// its values.
			startActivity(intent);
			return;
		}
		progressDialog.show();
		ArrayList<String> piclist = new ArrayList<String>();
		// The list is empty whenever picpath is empty.
		if (picpath.length() > 0) {
			piclist.add(picpath);
		}
		String[] keys = getKeys();
		String[] signs = new String[keys.length];
		// Every field is signed "false", unlike the "true" flags that UserTask uses.
		Arrays.fill(signs, "false");
		UploadUtil uploadUtil = UploadUtil.getInstance();
		// The uploader is shared, so each save makes this activity its listener for the callbacks.
		uploadUtil.setOnUploadProcessListener(this);
		uploadUtil.uploadFile(piclist, "pic", getUrl(), keys, getValues(), signs);
	}

	/** 保存成功：data 为回复的 data{kaid, kauserid} */
	protected void onSaved(JSONObject data) throws JSONException {
		Intent intent = new Intent(this, CreateKaShareActivity.class);
		intent.putExtra("kaid", data.getString("kaid"));
		intent.putExtra("kauserid", data.getString("kauserid"));
		startActivity(intent);
		finish();
	}

	protected void goBack() {
		// Both the left icon and the Back key open the home screen and close this one instead of
		// simply going back.
		startActivity(new Intent(this, homepageActivity.class));
		finish();
	}

	/**
	 * Progress callbacks are not used; the dialog alone shows that the upload is running.
	 */
	@Override
	public void initUpload(int fileSize) {
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Dismissed first so the dialog closes whatever the outcome.
		progressDialog.dismiss();
		try {
			// Only code 1 is treated as a finished upload whose message is parsed; any other code
			// shows a generic failure toast.
			if (responseCode == 1) {
				JSONObject dataJson = new JSONObject(message);
				String status = dataJson.getString("status");
				if (Config.SUCCESS.equals(status)) {
					onSaved(dataJson.getJSONObject("data"));
				} else {
					Toast.makeText(this, Utils.getStatusStr(status), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "提交失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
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
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
