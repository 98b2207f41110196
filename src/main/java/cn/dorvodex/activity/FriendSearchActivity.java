/*
 * Lets the user look up another user by an 11-digit mobile number and send them a friend request,
 * or invite them by SMS when the number is not registered. A search from the button or the Enter
 * key checks the number, stores it in mobile and runs GetContactTask, which posts it to the server
 * and fills contactList, the list the adapter shows. callAddFriendApply, given a row index,
 * records that row's position, mobile and snstype and opens the request dialog. The dialog's
 * confirm button reads the message and runs callAddFriendTask with those same fields. The mobile
 * field is also the SMS invitation's recipient, so each new search replaces the target of later
 * requests and invites.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.dorvodex.adapter.FriendSearchAdapter;
import cn.dorvodex.bean.ContactInfo;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendSearchActivity extends Activity {
	private EditText tel_Number= null;
	private Button btn_Search= null;
	private String TAG = "FriendSearchActivity";
	/**
	 * Number of the last valid search, overwritten by callAddFriendApply from the chosen row; sent
	 * with the friend request and used as the SMS recipient when the invite alert returns.
	 */
	private String mobile = "";
	private String content = "";
	private int fuserId = 0;
	/**
	 * Set by callAddFriendTask in the background and read in its onPostExecute to choose between
	 * the success path and the error toast.
	 */
	private boolean flag = false;
	private AlertDialog popAdd = null;
	private View addView = null;
	/**
	 * Index into contactList of the row picked in callAddFriendApply; callAddFriendTask reads the
	 * user id from it and removes that row on success.
	 */
	private int position;
	ListView listView;
	protected FriendSearchAdapter fAdapter;
	private post mPost = null;
	/**
	 * Shared with fAdapter, so it is changed in place (clear, addAll, remove) and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<ContactInfo> contactList;
	private ProgressDialog progressDialog;
	private String snstype = "";
	/**
	 * Text put in the SMS composer's sms_body extra when inviting an unregistered number.
	 */
	private String sms_body = "我正在使用一个叫美约的应用，你也一起来玩吧! www.sample-app.example";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_search_list);
		tel_Number = (EditText) findViewById(R.id.tel_number);
		btn_Search = (Button) findViewById(R.id.btn_search);
		contactList = new ArrayList<ContactInfo>();
		listView = (ListView) findViewById(R.id.friend_list);
		fAdapter = new FriendSearchAdapter(this, contactList,listView);
		listView.setAdapter(fAdapter);
		View fback = findViewById(R.id.iconleft);
		fback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_Search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchTelNumber();
			}
		});
		tel_Number.setOnKeyListener(onKey);
	}

	/**
	 * Runs a search only for a non-empty number that IsUserNumber accepts; "13812345678" starts a
	 * search, while "" or "17012345678" only shows a toast. The progress dialog shown here is
	 * dismissed in GetContactTask.onPostExecute.
	 */
	private void searchTelNumber(){
		String number = tel_Number.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (!IsUserNumber(number) || number.length() != 11) {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else {
			mobile = number;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("搜索中...请稍候");
			progressDialog.show();
			new GetContactTask().execute();
		}
	}
	/**
	 * Consumes only the Enter key's down event, which triggers the search; the up event and all
	 * other keys return false and keep their default handling.
	 */
	View.OnKeyListener onKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				searchTelNumber();
				flag = true;
			}
			return flag;
		}
	};
	
	/**
	 * Looks up the user registered under mobile and reports the outcome through fields read on the
	 * UI thread: alert for an unregistered number, telflag when the found user has snstype "0",
	 * which gets a cannot-add-yourself notice instead of a row, and errorlog for any other
	 * exception. The returned list holds at most one contact and is empty on every outcome but a
	 * found user.
	 */
	private class GetContactTask extends AsyncTask<Void , Void, List<ContactInfo>>{
		boolean alert = false;
		boolean telflag = false;
		String errorlog = "";
		@Override
		protected List<ContactInfo> doInBackground(Void... params) {
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			
			try{
				String []keys={"mobile"};
				String []values={mobile};
				String []signs={"true"};
				mPost=new post(keys,values,signs,Config.GET_URSER_URL);
				mPost.doPostUrl();
				String mResult =mPost.doPost();
				Log.d(TAG, "searchlist="+mResult);
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if(status != null && status.length()>0){
					if(status.equals(Config.SUCCESS)){
						JSONObject data = dataJson.getJSONObject("data");
						if(data!=null){
							// This local snstype shadows the activity's field, so the search does
							// not change the value callAddFriendApply later reads from the row.
							String snstype = data.getString("snstype");
							if(snstype!= null && snstype.length()!=0 && snstype.equals("0")){
								telflag = true;
							} else {
								ContactInfo con = new ContactInfo();
								// userid arrives as a string and is parsed; a non-numeric value
								// throws and lands in the generic catch, which sets the network
								// error message.
								con.setUserId(Integer.parseInt(data.getString("userid")));
								con.setUserName(data.getString("username"));
								con.setPic(data.getString("pic"));
								con.setSnstype(data.getString("snstype"));
								con.setMobile(mobile);
								list.add(con);
							}
						}
					} else if (status.equals("010006")){
						// number is not registered yet
						alert = true;
					}
				}else{
					Log.d(TAG, "return status null");
				}
				
			}catch (ParseException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(List<ContactInfo> result){
			super.onPostExecute(result);
			// Clearing before adding means a failed or empty search also removes the previous
			// result from the list.
			contactList.clear();
			if (result != null && result.size() > 0){
					contactList.addAll(result);
				}
				fAdapter.notifyDataSetChanged();	
			if(errorlog.length()>0){
				Toast.makeText(FriendSearchActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}
			if(alert){
				Intent intent = new Intent(FriendSearchActivity.this, AlertActivity.class);
				intent.putExtra("title", "该用户不存在");
				intent.putExtra("msg", "该用户尚未注册美约，你可以先邀请他来注册后再添加");
				intent.putExtra("ok", "邀请");
				intent.putExtra("cancel", true);
				// Request code 99 ties this alert's result to the SMS invitation started in
				// onActivityResult.
				startActivityForResult(intent,99);
			}
			if(telflag){
				Intent intent = new Intent(FriendSearchActivity.this, AlertActivity.class);
				intent.putExtra("title", "提示");
				intent.putExtra("msg", "不能添加自己哦");
				intent.putExtra("ok", "我知道了");
				startActivity(intent);
			}
			// The keyboard is hidden and the progress dialog closed on every outcome, after any
			// alert has been started.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	
	/**
	 * Stores the row's position, mobile and snstype for callAddFriendTask and shows the request
	 * dialog, but only when snstype is not "1"; for "1" nothing is shown. The dialog's width is
	 * set to Utils.dip2px(this, 350) with wrap-content height, applied to the window after show().
	 */
	public void callAddFriendApply(int itemId){
		position = itemId;
		mobile = contactList.get(position).getMobile();
		snstype = contactList.get(position).getSnstype();
		if(!"1".equals(snstype)){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			addView = inflater.inflate(R.layout.friend_add_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			popAdd = builder.create();
			popAdd.setView(addView, 0, 0, 0, 0);
			popAdd.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			popAdd.show();
			WindowManager.LayoutParams lp = popAdd.getWindow().getAttributes();
			lp.width = Utils.dip2px(this, 350);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			popAdd.getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * Handles the dialog's buttons: confirm copies the typed message into content and sends the
	 * request, leaving the dialog open until the request succeeds; cancel only dismisses it.
	 */
	public void addClick(View v) {
		EditText addContent;
		switch (v.getId()) {
		case R.id.queding:
			addContent = (EditText)addView.findViewById(R.id.add_content);
			content = addContent.getText().toString();
			new callAddFriendTask().execute();
			break;
		case R.id.quxiao:
			popAdd.dismiss();
			break;
		}
	}
	
	/**
	 * Sends the friend request for the row at position, using mobile and content as set by
	 * callAddFriendApply and addClick. flag is reset first so an earlier success does not carry
	 * over; a non-success status is turned into a message by Utils.getStatusStr.
	 */
	private class callAddFriendTask extends AsyncTask<Void , Void, Void>{
		private String errorlog = "";
		@Override
		protected Void doInBackground(Void... params) {
			flag = false;
			try{
				fuserId = contactList.get(position).getUserId();
				String []keys={"mobile","fuserid","content"};
				String []values={mobile,fuserId+"",content};
				String []signs={"true","true","false"};
				mPost=new post(keys,values,signs,Config.SNS_FRIEND_APPLY_URL);
				mPost.doPostUrl();
				String mResult =mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if(status != null && status.length()>0){
					if(status.equals(Config.SUCCESS)){
						flag = true;
					} else {
						errorlog = Utils.getStatusStr(status);
					}
				}else{
					Log.d(TAG, "return status null");
				}
			}catch (ParseException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			if(flag){
				tel_Number.setText("");
				// The requested contact is removed from the shared list and the adapter notified
				// below, so the row disappears from the results.
				contactList.remove(position);
				popAdd.dismiss();
				Toast.makeText(FriendSearchActivity.this, "申请已发送", Toast.LENGTH_SHORT).show();
				fAdapter.notifyDataSetChanged();
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(tel_Number.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}else{
				Toast.makeText(FriendSearchActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Accepts only 11-character strings starting with 13, 15 or 18; the other characters are not
	 * checked. "13812345678" gives true, while "19912345678" and the 10-character "1381234567"
	 * give false. A null argument throws.
	 */
	public static boolean IsUserNumber(String num) {
		boolean valid = false;
		if (num.length() == 11) {
			if (num.startsWith("13")) {
				valid = true;
			} else if (num.startsWith("15")) {
				valid =  true;
			} else if (num.startsWith("18")) {
				valid =  true;
			}
		}
		return valid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode) {
			case RESULT_OK:
				switch(requestCode) {
					case 99:
						Uri smsToUri = Uri.parse("smsto:"+mobile);  
				        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);  
				        intent.putExtra("sms_body", sms_body );
				        startActivityForResult(intent, 230);
				        break;
					case 230:
						Toast.makeText(FriendSearchActivity.this, "已邀请", Toast.LENGTH_SHORT).show();
						break;
				}
		}
	}

	@Override
	protected void onResume() {
		// Analytics and push tracking started here are paired with the calls in onPause.
		super.onResume();
		MobclickAgent.onResume(this);
		// 推送通知的统计代码
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 推送通知的统计代码
		XGPushManager.onActivityStoped(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
