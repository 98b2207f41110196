/*
 * Screen for writing a status post of up to 140 characters with attached pictures, which it then
 * uploads through UploadUtil. While the picker is open, the draft text is parked in
 * Config.STATUS_CREATE_CONTENT. The picked paths come back either through onActivityResult or
 * through mHandler, which is handed to AlbumActivity. dataList holds those paths plus placeholder
 * entries containing "default", and getIntentArrayList strips the placeholders before the paths go
 * to the picker or the upload. A successful upload clears the draft and returns to
 * StatusInfoListActivity, as do the back key and the left icon.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.GridImageAdapter;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.UploadUtil;
import cn.dorvodex.util.Utils;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class StatusCreateActivity extends Activity implements View.OnClickListener,UploadUtil.OnUploadProcessListener{
	private static String TAG = "StatusCreateActivity";
	private View goback, scpost;
	private EditText content;
	private TextView zishu;
	private Button photobtn;
	private GridView gridView;
	private LinearLayout screen;
	private int maxLen = 140;
	/**
	 * Used only for the initial counter text, "0/140".
	 */
	private int num = 0;
	private ProgressDialog progressDialog;
	
	private ArrayList<String> dataList = new ArrayList<String>();
	private GridImageAdapter gridImageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.status_create);
		
		// Cleared on create so that setContent cannot restore a draft left by an earlier screen.
		Config.STATUS_CREATE_CONTENT = "";
		goback = findViewById(R.id.iconleft);
		scpost = findViewById(R.id.iconright);
		content = (EditText) findViewById(R.id.et_sendmessage);
		zishu = (TextView) findViewById(R.id.zishu);
		gridView = (GridView) findViewById(R.id.photoGrid);
		screen = (LinearLayout) findViewById(R.id.screen);
		progressDialog = new ProgressDialog(this);
		
		// Lets AlbumActivity deliver picked paths straight to this screen's mHandler.
		AlbumActivity.setmHandler(mHandler);
		//绑定输出字数控件
		changeText();
		
		photobtn = (Button)findViewById(R.id.photobtn);
        // Placeholder entry; its text contains "default", so it is never sent anywhere.
        dataList.add("camera_default");
		photobtn.setOnClickListener(this);
		goback.setOnClickListener(this);
		scpost.setOnClickListener(this);
		screen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iconleft: {
			Intent it = new Intent(StatusCreateActivity.this, StatusInfoListActivity.class);
			startActivity(it);
			finish();
			break;
		}

		case R.id.screen: {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			content.setCursorVisible(false);  
			
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        break;
		}
		case R.id.iconright: {
			uploadPic();
			break;
		}

		case R.id.photobtn: {
			// Saved first because setContent reads the draft back when results return.
			Config.STATUS_CREATE_CONTENT = content.getText().toString(); //将当前内容保存全局变量
			Intent intent = new Intent(StatusCreateActivity.this,ImageListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("dataList", getIntentArrayList(dataList));
			intent.putExtras(bundle);
			// Request code 0 is the code onActivityResult checks for.
			startActivityForResult(intent, 0);
			break;
		}
		}
	}
	
	private void changeText() {
		zishu.setText(num + "/" + maxLen);

		content.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 得到光标开始和结束位置 ,超过最大数后记录刪除
				int number = s.length();
				zishu.setText(number + "/" + maxLen);
			    selectionStart = content.getSelectionStart();
				selectionEnd = content.getSelectionEnd();
				if (temp.length() > maxLen) {
					// Removes the character just before the cursor. Example: typing a 141st
					// character at the end, with the cursor at 141, deletes positions 140 to 141.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					content.setText(s);
					content.setSelection(tempSelection);
				}
			}

		});
	}
		
		/**
		 * The only place the adapter is created and bound to the grid; it is reached through
		 * mHandler.
		 */
		private void init() {
            gridImageAdapter = new GridImageAdapter(this, dataList);
            gridView.setAdapter(gridImageAdapter);
            gridImageAdapter.notifyDataSetChanged();
            
        }

	/**
	 * Always refreshes the counter from the saved draft. Only a what of 0 with a non-null list
	 * replaces dataList and rebinds the grid.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setContent();
			if(msg.what == 0){
				ArrayList<String> tDataList = (ArrayList<String>) msg.obj;
				if(tDataList != null){
					dataList.clear();
					dataList.addAll(tDataList);
					init();
				}
			}
		};
	};
	
	/**
	 * Accepts only request code 0 with RESULT_OK, and then refreshes the existing adapter in
	 * place.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setContent();
		if(requestCode==0&&resultCode==RESULT_OK){
		    Bundle bundle = data.getExtras();
		    @SuppressWarnings("unchecked")
			ArrayList<String> tDataList = (ArrayList<String>) bundle.getSerializable("dataList");
		    if(tDataList != null){
		    	dataList.clear();
		    	dataList.addAll(tDataList);
		    	gridImageAdapter.notifyDataSetChanged();
		    }
		    
        }
    }
	
	 /**
	  * Example: ["camera_default", "a.jpg"] becomes ["a.jpg"].
	  */
	 private ArrayList<String> getIntentArrayList(ArrayList<String> dataList){
		 ArrayList<String> tDataList = new ArrayList<String>();
		 for(String s : dataList){
			 if(!s.contains("default")){
				 tDataList.add(s);
			 }
		 }
		 return tDataList;
	 }
	
	
	/**
	 * 上传图片
	 */
	private void uploadPic() {
		String contentstr = content.getText().toString();
		ArrayList<String> piclist = getIntentArrayList(dataList);
		// Empty text opens AlertActivity instead of uploading; pictures alone are not enough to
		// post.
		if(content == null || content.length() == 0){
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtra("title", "提示");
			intent.putExtra("msg", "内容不能为空");
			intent.putExtra("ok", "确定");
			intent.putExtra("cancel", false);
			startActivity(intent);
		}else {
			progressDialog.setMessage("正在发布...");
			progressDialog.show();
			// Each picture is sent under this same form key.
			String fileKey = "pic[]";
			UploadUtil uploadUtil = UploadUtil.getInstance();;
			uploadUtil.setOnUploadProcessListener(StatusCreateActivity.this); // 设置监听器监听上传状态
			String[] keys = {"content", "position"};
			String[] values = {contentstr, Config.latitude + "x" + Config.longitude};
			String[] signs = {"false", "false"};
			uploadUtil.uploadFile(piclist,fileKey, Config.STATUS_CREATE_URL, keys, values, signs);
		}
	}
	
	/**
	 * 设置内容
	 */
	private void setContent() {
		String s = Config.STATUS_CREATE_CONTENT;
		int number = s.length();
		zishu.setText(number + "/" + maxLen);
		if(s.length() > maxLen) {
			content.setText(s);
			content.setSelection(number);
		}
	}

	@Override
	public void initUpload(int fileSize) {
			
	}
	
	@Override
	public void onUploadDone(int responseCode, String message) {
		// The dialog is dismissed before parsing, and a malformed response shows the failure
		// toast from the catch.
		progressDialog.dismiss();
		try {
			// Only a responseCode of 1 gets parsed; any other code shows the failure toast. A
			// success reply with an empty status shows nothing.
			if (responseCode == 1) {
				JSONObject dataJson = new JSONObject(message);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						Config.STATUS_CREATE_CONTENT = "";
						Intent it = new Intent(StatusCreateActivity.this, StatusInfoListActivity.class);
						startActivity(it);
						finish();
					} else {
						Toast.makeText(StatusCreateActivity.this, Utils.getStatusStr(status), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(StatusCreateActivity.this, "发布失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(StatusCreateActivity.this, "发布失败", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onUploadProcess(int uploadSize) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the latest intent rather than the one that first created the
		// screen.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume( this );   
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause( this ); 
		XGPushManager.onActivityStoped(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {  
		case KeyEvent.KEYCODE_BACK: 
			// Back opens the list screen directly instead of returning to the previous one, and
			// the draft in Config is left unchanged.
			Intent intent = new Intent(this, StatusInfoListActivity.class);
			startActivity(intent);
			finish();  
			handled = true;
			break;  
		default:  
			handled = super.onKeyDown(keyCode, event);  
		}  
		return handled; 
	}
}
