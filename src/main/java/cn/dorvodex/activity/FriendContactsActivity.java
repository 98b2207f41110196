/*
 * Reads the phone's contacts, sends their numbers to the server and lists each user the server
 * returns, with the name taken from the contacts. On open, it requests the contacts permission if
 * needed; loadContacts then shows a progress dialog and runs GetContactsTask. The task's result
 * replaces contactList on the UI thread and the adapter is refreshed. callAddFriendApply acts on
 * one row according to its status, either opening the add-friend dialog or starting an SMS
 * invitation. The dialog's buttons go to addClick, whose callAddFriendTask posts the request and
 * marks the row 3 on success. The chosen row is shared through position.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.FriendContactsAdapter;
import cn.dorvodex.bean.ContactInfo;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录好友：读取手机联系人，由服务器匹配已注册用户和好友，可加好友或短信邀请。
 */
public class FriendContactsActivity extends Activity {
	private String TAG = "FriendContactsActivity";
	private ListView listView;
	private TextView alert;
	private FriendContactsAdapter fAdapter;
	private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	private ProgressDialog progressDialog;
	private AlertDialog popAdd = null;
	private View addView = null;
	/**
	 * Set by callAddFriendApply and read later by callAddFriendTask and its onPostExecute.
	 */
	private int position;
	private String content = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_contacts_list);
		alert = (TextView) findViewById(R.id.alert);
		listView = (ListView) findViewById(R.id.contacts_list);
		fAdapter = new FriendContactsAdapter(this, contactList, listView);
		listView.setAdapter(fAdapter);
		findViewById(R.id.iconleft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// This is a runtime permission check; contacts load right away only when the permission is
		// already granted.
		if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { android.Manifest.permission.READ_CONTACTS }, 1);
		} else {
			loadContacts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Loads whatever the answer was; if permission was refused, the query fails inside
		// readPhoneContacts, which returns an empty map, so the empty-list notice is shown.
		loadContacts();
	}

	private void loadContacts() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();
		new GetContactsTask().execute();
	}

	/** 手机号 -> 通讯录中的名字 */
	private Map<String, String> readPhoneContacts() {
		Map<String, String> contacts = new LinkedHashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// Non-digits are removed, then only the last 11 digits are kept; for example, "+86
				// 138-0000-0000" becomes 8613800000000 and then 13800000000.
				String number = cursor.getString(1) == null ? "" : cursor.getString(1).replaceAll("\\D", "");
				if (number.length() > 11)
					number = number.substring(number.length() - 11);
				// For a number listed more than once, the first name read is kept; LinkedHashMap
				// keeps the numbers in the order they were read.
				if (number.length() > 0 && !contacts.containsKey(number))
					contacts.put(number, cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return contacts;
	}

	private class GetContactsTask extends AsyncTask<Void, Void, List<ContactInfo>> {
		private String errorlog = "";

		@Override
		protected List<ContactInfo> doInBackground(Void... params) {
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			Map<String, String> contacts = readPhoneContacts();
			// With no contacts, no request is sent, the list is empty and no error toast appears.
			if (contacts.size() == 0)
				return list;
			try {
				String[] keys = { "mobiles" };
				// Numbers are sent as one comma-separated string, for example
				// "13800000000,13900000000".
				String[] values = { TextUtils.join(",", contacts.keySet()) };
				String[] signs = { "true" };
				post mPost = new post(keys, values, signs, Config.SNS_CONTACTS_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray data = dataJson.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject row = data.getJSONObject(i);
							String mobile = row.getString("mobile");
							// The reply's mobile is looked up in the same map; when it is missing
							// or the name is empty, the number itself is shown.
							String name = contacts.get(mobile);
							ContactInfo con = new ContactInfo();
							con.setAdduserName(TextUtils.isEmpty(name) ? mobile : name);
							con.setStatus(row.getInt("status"));
							// optInt gives 0 when the reply has no userid.
							con.setUserId(row.optInt("userid"));
							con.setMobile(mobile);
							list.add(con);
						}
					} else {
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a bad reply, shows the network message; rows added before
				// the failure are still returned.
				errorlog = "找不到网络了";
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactInfo> result) {
			// Changed in place because the adapter holds this same list.
			contactList.clear();
			contactList.addAll(result);
			fAdapter.notifyDataSetChanged();
			alert.setVisibility(contactList.size() == 0 ? View.VISIBLE : View.GONE);
			if (errorlog.length() > 0)
				Toast.makeText(FriendContactsActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			// Nulled after dismissal; each loadContacts call creates a new dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * 状态2、3弹出加好友申请框，4发短信邀请后记为已邀请(5)。
	 */
	public void callAddFriendApply(int itemId) {
		// Saved so the dialog's buttons and the request task act on the same row.
		position = itemId;
		ContactInfo con = contactList.get(position);
		int status = con.getStatus();
		// Statuses other than 2, 3 and 4 do nothing.
		if (status == 2 || status == 3) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			addView = inflater.inflate(R.layout.friend_add_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			popAdd = builder.create();
			popAdd.setView(addView, 0, 0, 0, 0);
			popAdd.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			popAdd.show();
			WindowManager.LayoutParams lp = popAdd.getWindow().getAttributes();
			// The dialog is 350 dp wide, converted to pixels.
			lp.width = Utils.dip2px(this, 350);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			popAdd.getWindow().setAttributes(lp);
		} else if (status == 4) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + con.getMobile()));
			intent.putExtra("sms_body", Config.shareContent);
			try {
				startActivity(intent);
				// The row becomes 5 only after the SMS app has started; if it cannot start, a
				// toast is shown and the row stays 4.
				con.setStatus(5);
				fAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(this, "无法发送短信", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 加好友申请框的确定/取消 */
	public void addClick(View v) {
		switch (v.getId()) {
		case R.id.queding:
			// The message is read when OK is pressed; the dialog stays open until the request
			// succeeds.
			content = ((EditText) addView.findViewById(R.id.add_content)).getText().toString();
			new callAddFriendTask().execute();
			break;
		case R.id.quxiao:
			popAdd.dismiss();
			break;
		}
	}

	private class callAddFriendTask extends AsyncTask<Void, Void, Boolean> {
		private String errorlog = "";

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Reads the row selected by the last callAddFriendApply call.
				ContactInfo con = contactList.get(position);
				String[] keys = { "mobile", "fuserid", "content" };
				String[] values = { con.getMobile(), con.getUserId() + "", content };
				// The free-text content is signed "false", unlike the two ids.
				String[] signs = { "true", "true", "false" };
				post mPost = new post(keys, values, signs, Config.SNS_FRIEND_APPLY_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS))
						return true;
					errorlog = Utils.getStatusStr(status);
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// After the request succeeds the row becomes 3, a status that still opens the
				// dialog when tapped again.
				contactList.get(position).setStatus(3);
				fAdapter.notifyDataSetChanged();
				popAdd.dismiss();
				Toast.makeText(FriendContactsActivity.this, "申请已发送", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FriendContactsActivity.this, errorlog, Toast.LENGTH_SHORT).show();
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
}
