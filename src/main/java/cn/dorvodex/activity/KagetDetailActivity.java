/*
 * Shows one card, identified by the "kaid" and "kauserid" intent extras, with its comment list,
 * and handles liking, commenting, reporting, editing and deleting. Creation starts a background
 * load of the card details; only if that succeeds does a second task load the comments. Each user
 * action starts its own AsyncTask that posts a request and checks the JSON "status" against
 * Config.SUCCESS. Results are applied on the main thread to the views, to the mdata comment rows
 * and to the static Kachange fields. Confirmations go through AlertActivity, and onActivityResult
 * maps request code 98 to deleting a comment and 99 to deleting the card.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.KadetailAdapter;
import cn.dorvodex.adapter.KadetailPingAdapter;
import cn.dorvodex.bean.Kachange;
import cn.dorvodex.bean.Kadetailinfo;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw List and Map types are used for the comment rows, so the unchecked and rawtypes warnings are
 * silenced for the whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class KagetDetailActivity extends Activity implements View.OnClickListener {
	private static String TAG = KagetDetailActivity.class.getSimpleName();

	// Both ids are parsed once in onCreate and sent back as decimal strings in every request.
	private int mkaid = 0;
	private int mkuserid = 0;
	private post mPost;
	private String mResult = "";
	// Parallel arrays: entry i of keys, values and signs describe the same request parameter. The
	// tasks that use these fields overwrite them before each request; sendPingTask and zanKaTask
	// use locals instead.
	String[] keys;
	String[] values;
	String[] signs;
	private String mmsg = "";
	// Stays null until setkadetaildata parses a successful response, and any code that reads it
	// must check for that first.
	private Kadetailinfo kadetailinfo = null;
	private ListView pinglistview;
	private KadetailPingAdapter adapter;
	// Holds one HashMap per comment with the keys pingid, userid, content, pic, username and
	// add_time. It is the list given to KadetailPingAdapter, so a row's index equals its list
	// position.
	private List mdata = new ArrayList();

	private View imggoback;
	private View imgedit;
	private AlertDialog popJubao;
	private ImageView imgping;
	private ImageView zan;
	private ImageView imgshare;
	private TextView txtpinglunshu;
	private TextView zanshu;
	private View kdview;

	// Set when the user picks delete on their own comment, then read by delKadetailTask after the
	// confirmation returns with request code 98.
	private int ipingid = -1;
	// List position of the comment awaiting deletion; delKadetailTask removes mdata at this index.
	private int itemid = -1;
	private static final int KA_PING_STR = 30;

	String jubaostr = "";
	// True while the current user likes the card. It selects the cancel or the like endpoint in
	// zanKaTask and is flipped only after a successful response.
	private boolean has_zan = false;
	// Written on the background thread and read in onPostExecute; each task resets its flag before
	// posting, so a failure cannot reuse the previous success.
	private boolean dozan = false;
	private boolean doping = false;
	// Id returned by the server for the comment just sent; it becomes the pingid of the row
	// inserted at the top of the list.
	private String pingid = "";

	private ProgressDialog progressDialog;
	private View viewE;
	private PopupWindow popE;

	private TextView send;// 发送
	private EditText content;
	private ImageView sendmsg;// 进入聊天
	private View faceView;
	// Captured by sendPing on the main thread and read by sendPingTask, both to send and to build
	// the local row.
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kaget_detail);

		// Both extras are expected as numeric strings; each is converted to an int before any
		// request is built.
		mkaid = Integer.valueOf(getIntent().getStringExtra("kaid"));
		mkuserid = Integer.valueOf(getIntent().getStringExtra("kauserid"));

		kdview = findViewById(R.id.kadetailinfo);

		pinglistview = (ListView) findViewById(R.id.kadetail_listview);

		imggoback = findViewById(R.id.iconleft);
		imgedit = findViewById(R.id.iconright);
		imgping = (ImageView) findViewById(R.id.kadetail_pinglun_btn01);
		txtpinglunshu = (TextView) findViewById(R.id.kadetail_pinglunshu);
		zan = (ImageView) findViewById(R.id.kadetail_zan_btn01);
		zanshu = (TextView) findViewById(R.id.kadetail_zanshu);
		imgshare = (ImageView) findViewById(R.id.kadetail_share_btn01);

		sendmsg = (ImageView) findViewById(R.id.sendmsg);
		content = (EditText) findViewById(R.id.et_sendmessage);
		send = (TextView) findViewById(R.id.btn_send);
		faceView = findViewById(R.id.ll_facechoose);

		send.setOnClickListener(this);
		imggoback.setOnClickListener(this);
		imgping.setOnClickListener(this);
		zan.setOnClickListener(this);
		imgshare.setOnClickListener(this);
		sendmsg.setOnClickListener(this);

		// The dialog is dismissed in setkadetaildata.onPostExecute whether or not the card loaded.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();

		new setkadetaildata().execute();

		// Must run after mkuserid is set, because it hides the owner-only menu entries by
		// comparing that id with Config.userid.
		popeditWindow();

		setLongClickListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			// The keyboard and the face panel are hidden before validation, so the alert screen or
			// the result toast is not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			content.setCursorVisible(false);// 失去光标
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
			faceView.setVisibility(View.GONE);
			sendPing();
			break;
		case R.id.iconleft:
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		case R.id.sendmsg:
			// Opening a chat uses kadetailinfo, so the tap does nothing until the card details have
			// loaded. Chatting with the card's own owner is refused.
			if (kadetailinfo == null) {
				break;
			}
			if (mkuserid != Config.userid) {
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("userId", mkuserid + "");
				intent.putExtra("username", kadetailinfo.getUsername());
				intent.putExtra("userpic", kadetailinfo.getUserpic());
				intent.putExtra("pic", kadetailinfo.getPic());
				startActivity(intent);
			} else {
				Toast.makeText(this, "不能跟自己聊天...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.kadetail_zan_btn01:// 点赞
			// Disabled until the request ends, so a second tap cannot start a task that shares the
			// flags with this one.
			zan.setEnabled(false);
			new zanKaTask().execute();
			break;
		case R.id.kadetail_pinglun_btn01:// 评论
			// The field is made focusable and focused first, because showSoftInput acts on the
			// view that holds focus.
			content.setFocusableInTouchMode(true);
			content.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(content, 0);
			break;
		case R.id.kadetail_share_btn01: // 分享
			// The card's ids are passed on as strings, the same form in which this screen received
			// them.
			Intent shareIntent = new Intent(this, MyShareActivity.class);
			shareIntent.putExtra("kaid", mkaid + "");
			shareIntent.putExtra("kauserid", mkuserid + "");
			startActivity(shareIntent);
			break;
		default:
			break;
		}

	}

	private void sendPing() {

		// The text is copied into the msg field so that sendPingTask posts and displays exactly
		// what was validated.
		msg = content.getText().toString();

		if (msg != null) {
			boolean alert = false;
			String alertstr = "";
			// Up to 50 characters are allowed; for example, 51 characters opens the alert with the
			// limit message, and an empty text opens it with the empty message.
			if (msg.length() > 50) {
				alert = true;
				alertstr = "内容不能超过50个字";
			}
			if (msg.length() == 0) {
				alert = true;
				alertstr = "内容不能为空";
			}
			// Invalid input shows AlertActivity without a cancel button and starts no request;
			// valid input starts sendPingTask.
			if (alert) {
				Intent intent = new Intent(this, AlertActivity.class);
				intent.putExtra("title", "提示");
				intent.putExtra("msg", alertstr);
				intent.putExtra("ok", "确定");
				intent.putExtra("cancel", false);
				startActivity(intent);
			} else {
				new sendPingTask().execute();
			}
		}
	}

	private void popeditWindow() {
		viewE = LayoutInflater.from(KagetDetailActivity.this).inflate(
				R.layout.kadetail_top_pop, null);
		TextView del = (TextView) viewE.findViewById(R.id.kadetail_edit_del);
		TextView bianji = (TextView) viewE
				.findViewById(R.id.kadetail_edit_bianji);
		TextView fenge1 = (TextView) viewE.findViewById(R.id.fenge1);
		TextView fenge2 = (TextView) viewE.findViewById(R.id.fenge2);
		// Non-owners keep only the report entry: delete, edit and both separators are hidden.
		if (mkuserid != Config.userid) {
			del.setVisibility(View.GONE);
			bianji.setVisibility(View.GONE);
			fenge1.setVisibility(View.GONE);
			fenge2.setVisibility(View.GONE);
		}
		popE = new PopupWindow(viewE, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so that touches outside the window can dismiss it.
		popE.setBackgroundDrawable(new BitmapDrawable());
		popE.setOutsideTouchable(true);
		popE.setFocusable(true);

		imgedit.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is shifted 75 dp to the left of the edit icon, converted to pixels for
				// the current density.
				popE.showAsDropDown(imgedit,
						-Utils.dip2px(KagetDetailActivity.this, 75), 0);
			}
		});
	}

	/**
	 * up down menu
	 * 
	 * @param v
	 */
	public void selectEditPop(View v) {
		// Click handler for the popup's entries; its public single-View signature is the form a
		// layout onClick attribute can call.
		switch (v.getId()) {
		case R.id.kadetail_edit_del:
			delKa();
			popE.dismiss();
			break;
		case R.id.kadetail_edit_bianji:
			// Editing hands the card to UpdateKaActivity and closes this screen with RESULT_OK
			// instead of waiting for the editor to return.
			Intent intent = new Intent(this, UpdateKaActivity.class);
			intent.putExtra("kaid", mkaid + "");
			intent.putExtra("kuserid", mkuserid + "");
			startActivity(intent);
			popE.dismiss();
			setResult(RESULT_OK);
			this.finish();
			break;
		case R.id.kadetail_edit_jubao:
			popreportwindow();
			popE.dismiss();
			break;
		default:
			break;
		}
	}

	// Asks for confirmation; a RESULT_OK answer reaches onActivityResult with code 99, which
	// starts delkadetaildata.
	private void delKa() {
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "提示");
		intent.putExtra("msg", "确定要删除美卡吗？");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 99);
	}

	private void popreportwindow() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View jubao = factory.inflate(R.layout.jubao, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		popJubao = builder.create();
		// The view is set with zero spacing on every side so the report layout fills the dialog.
		popJubao.setView(jubao, 0, 0, 0, 0);
		popJubao.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		popJubao.show();

		// The width is changed after show(), once the dialog window exists, to 300 dp in pixels
		// while the height wraps the content.
		WindowManager.LayoutParams lp = popJubao.getWindow().getAttributes();
		lp.width = Utils.dip2px(this, 300);
		lp.height = LayoutParams.WRAP_CONTENT;
		popJubao.getWindow().setAttributes(lp);
	}

	/***
	 * 点击举报的某一项事件
	 */
	public void jubaoClick(View view) {
		// The dialog is closed first; each of the six buttons then maps to the string-array entry
		// with the same order, jubao1 to index 0 up to jubao6 to index 5.
		popJubao.dismiss();

		Resources res = getResources();
		String[] items = res.getStringArray(R.array.reportItem);

		switch (view.getId()) {
		case R.id.jubao1:
			selectJubaoexcute(items[0]);
			break;
		case R.id.jubao2:
			selectJubaoexcute(items[1]);
			break;
		case R.id.jubao3:
			selectJubaoexcute(items[2]);
			break;
		case R.id.jubao4:
			selectJubaoexcute(items[3]);
			break;
		case R.id.jubao5:
			selectJubaoexcute(items[4]);
			break;
		case R.id.jubao6:
			selectJubaoexcute(items[5]);
			break;
		default:
			break;
		}
	}

	public void selectJubaoexcute(String jubstr) {
		// The reason is stored in a field because jubaoexcutetask reads it from its background
		// thread.
		jubaostr = jubstr;
		new jubaoexcutetask().execute();
	}

	private void setLongClickListener() {
		pinglistview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Rows are the HashMaps from mdata; userid may be a String from the server
						// or Config.userid from a locally added row, so it is read through
						// toString before parsing.
						ListView listview = (ListView) parent;
						HashMap<String, Object> item = (HashMap<String, Object>) listview
								.getItemAtPosition(position);
						String pingstrid = item.get("pingid").toString();
						int pinguserid = Integer.parseInt(item.get("userid")
								.toString());
						int pingid = Integer.valueOf(pingstrid);
						// Only comments written by the current user offer a delete menu; a long
						// press on any other row does nothing.
						if (Config.userid == pinguserid) {// 表明操作是针对出产自己的评论
							dealkadetail(position, pingid);
						}
						// Returning true consumes the long press on every row, so no ordinary
						// click follows it.
						return true;
					}
				});
	}

	private void dealkadetail(final int position, final int pingid) {
		String[] items = { "删除", "取消" };
		// The id is saved before the menu opens so it is still available after the confirmation
		// screen returns.
		ipingid = pingid;
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the delete entry; choosing cancel, index 1, only closes the
						// menu.
						switch (which) {
						case 0:
							delKadetail(position);
							break;
						default:
							break;
						}
					}
				}).show();
	}

	private void delKadetail(final int position) {
		// The position is saved so delKadetailTask can remove the matching row after request code
		// 98 comes back.
		itemid = position;
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "提示");
		intent.putExtra("msg", "确定要删除美卡的评论吗？");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 98);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as the user cancelling the confirmation, starts no
		// request.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 98:
				new delKadetailTask().execute();
				break;
			case 99:
				new delkadetaildata().execute();
				break;
			default:
				break;
			}
		}
	}

	private class setkadetaildata extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// Parsing fills a local object and publishes it to kadetailinfo only after every field
			// has been read, so a JSON error part-way leaves the field null.
			Kadetailinfo kadetailinfo1 = null;
			try {
				keys = new String[] { "kaid", "kauserid", "pagesize",
						"zanpagesize" };
				// The four parameters are kaid and kauserid, a pagesize of 0 and a zanpagesize of
				// 1000.
				values = new String[] { mkaid + "", mkuserid + "", "0", "1000" };
				signs = new String[] { "true", "true", "true", "true" };
				mPost = new post(keys, values, signs, Config.GET_KA_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONObject object = dataJson.getJSONObject("data");
						if (object != null) {
							kadetailinfo1 = new Kadetailinfo();
							kadetailinfo1.setKaid(object.getInt("kaid"));
							kadetailinfo1.setUserid(object.getInt("userid"));
							kadetailinfo1.setUsername(object
									.getString("username"));
							kadetailinfo1.setUserpic(object.getString("userpic"));
							kadetailinfo1.setType(object.getInt("type"));
							kadetailinfo1.setContent(object
									.getString("content"));
							kadetailinfo1.setPic(object.getString("pic"));
							kadetailinfo1.setAddrlevel1(object
									.getInt("addr_level1"));
							kadetailinfo1.setAddrlevel1name(object
									.getString("addr_level1_name"));
							kadetailinfo1.setAddrlevel2(object
									.getInt("addr_level2"));
							kadetailinfo1.setAddrlevel2name(object
									.getString("addr_level2_name"));
							kadetailinfo1.setGender(object.getInt("gender"));
							kadetailinfo1
									.setZancount(object.getInt("zan_count"));
							kadetailinfo1.setHaszan(object.getInt("has_zan"));
							kadetailinfo1
									.setPingcount(object.getInt("ping_count"));
							kadetailinfo1.setHasping(object.getInt("has_ping"));
							kadetailinfo1.setTag(object.getString("tag"));
						}
						// kadetailinfo stays null when the status is not success or parsing
						// throws. onPostExecute then shows mmsg: the server's message, or the
						// network failure text set below.
						kadetailinfo = kadetailinfo1;
					} else {
						// A non-success status keeps the server's message for the toast shown in
						// onPostExecute.
						mmsg = dataJson.getString("msg");
					}
				} else {
					Log.d(TAG, "return status null");
				}

				Log.d(TAG, "status=" + status);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a missing JSON key, replaces the message with the
				// network-failure text.
				mmsg = "找不到网络了";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();

			if (kadetailinfo != null) {
				// The loaded values are copied into the static Kachange fields, and the like and
				// comment handlers keep those fields current afterwards.
				Kachange.mhaszan = kadetailinfo.getHaszan();
				Kachange.mzanshu = kadetailinfo.getZancount();
				Kachange.mpingshu = kadetailinfo.getPingcount();
				Kachange.mdesc = kadetailinfo.getContent();
				Kachange.mplaced1 = kadetailinfo.getAddrlevel1name();
				Kachange.mplaced2 = kadetailinfo.getAddrlevel2name();
				Kachange.mpic = kadetailinfo.getPic();
				// Reset to 0 on every successful load; only delkadetaildata sets it to 1.
				Kachange.mdel = 0;
				KadetailAdapter kdAdapter = new KadetailAdapter(
						KagetDetailActivity.this, kadetailinfo, kdview);
				kdAdapter.setAdapter();
				// has_zan starts false, so only a value of exactly 1 marks the card as already
				// liked.
				if (kadetailinfo.getHaszan() == 1) {
					has_zan = true;
					zan.setImageResource(R.drawable.like_down2);
				}
				// The comment list loads only after the card details arrive. If the card fails to
				// load, setkapingdata never runs and adapter stays unset, so sendPingTask adds no
				// row, and there are no rows to delete.
				new setkapingdata().execute();
			} else {
				Toast.makeText(KagetDetailActivity.this, mmsg,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	private class setkapingdata extends AsyncTask<Void, Void, List> {
		private String errorlog = "";

		@Override
		protected List doInBackground(Void... arg0) {
			// An empty list is returned on any failure, so onPostExecute always receives a list to
			// append.
			List list = new ArrayList();
			try {
				keys = new String[] { "kaid", "kauserid", "page", "pagesize" };
				// Comments are requested as page 1 with a pagesize of 1000.
				values = new String[] { mkaid + "", mkuserid + "", "1", "1000" };
				signs = new String[] { "true", "true", "true", "true" };
				mPost = new post(keys, values, signs, Config.KA_PING_LISTS_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray object = dataJson.getJSONArray("data");
						if (object != null) {
							for (int i = 0; i < object.length(); i++) {
								JSONObject obj = object.getJSONObject(i);
								// Each row keeps every field as the server's string, the form that
								// the long-click handler parses back.
								Map item = new HashMap(6);
								item.put("pingid", obj.getString("pingid"));
								item.put("userid", obj.getString("userid"));
								item.put("content", obj.getString("content"));
								item.put("pic", obj.getString("pic"));
								item.put("username", obj.getString("username"));
								item.put("add_time", obj.getString("add_time"));
								list.add(item);
							}
						}
					} else {
						// A non-success status is turned into display text by Utils.getStatusStr;
						// the toast is shown in onPostExecute.
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return list;
		}

		@Override
		protected void onPostExecute(List list) {
			super.onPostExecute(list);
			// An error is shown as a toast, but the adapter is still built from whatever rows
			// exist, so later comment sends can add rows even after a failed load.
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(KagetDetailActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			}
			// Rows are appended to the shared mdata rather than replacing it.
			mdata.addAll(list);
			adapter = new KadetailPingAdapter(KagetDetailActivity.this, mdata,
					pinglistview);
			pinglistview.setAdapter(adapter);
		}
	}

	private class zanKaTask extends AsyncTask<Void, Void, Void> {

		private String errorlog = "";

		@Override
		protected Void doInBackground(Void... params) {
			// 每次请求前清除上一次的结果
			dozan = false;
			try {
				String[] keys = new String[] { "kaid", "kauserid" };
				String[] values = new String[] { mkaid + "", mkuserid + "" };
				String[] signs = new String[] { "true", "true" };
				// The current like state picks the request: cancel when liked, like otherwise. The
				// same kaid and kauserid go to either endpoint.
				if (has_zan) {
					mPost = new post(keys, values, signs, Config.KA_ZAN_CANCEL_URL);
				} else {
					mPost = new post(keys, values, signs, Config.KA_ZAN_URL);
				}

				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						dozan = true;
					} else {
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The button is re-enabled whether the request succeeded or failed, ending the block
			// set in onClick.
			zan.setEnabled(true);
			if (dozan) {
				// The count comes from the shown text and changes by one; for example, "12" while
				// liked becomes 11 with the gray icon, and "12" while not liked becomes 13 with
				// the liked icon.
				int zshu = Integer
						.parseInt(zanshu.getText().toString());
				if (has_zan) {
					has_zan = false;
					zshu--;
					Kachange.mhaszan = 0;
					Kachange.mzanshu = zshu;
					zanshu.setText(zshu + "");
					zan.setImageResource(R.drawable.like_gray);
				} else {
					has_zan = true;
					zshu++;
					zanshu.setText(zshu + "");
					Kachange.mhaszan = 1;
					Kachange.mzanshu = zshu;
					zan.setImageResource(R.drawable.like_down2);
				}
			} else {
				Toast.makeText(KagetDetailActivity.this, "点赞出现问题，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class sendPingTask extends AsyncTask<Void, Void, Void> {
		private String errorlog = "";

		@Override
		protected Void doInBackground(Void... params) {
			// 每次请求前清除上一次的结果
			doping = false;
			try {
				// Local arrays and a local post hide the shared fields, so this request does not
				// overwrite the ones other tasks build.
				String[] keys = new String[] { "kauserid", "kaid", "content" };
				String[] values = new String[] { mkuserid + "", mkaid + "",
						msg + "" };
				// The sign flag is "true" for the two ids and "false" for the comment text.
				String[] signs = new String[] { "true", "true", "false" };
				post mPost = new post(keys, values, signs, Config.KA_PING_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONObject object = dataJson.getJSONObject("data");
						if (object != null) {
							// If the response has no "data" object, getJSONObject throws, doping
							// stays false and the network-failure text is shown.
							pingid = object.getString("pingid");
						}

						doping = true;

					} else {
						errorlog = Utils.getStatusStr(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (doping) {
				content.setText("");
				String pingsuu = txtpinglunshu.getText().toString();
				if (pingsuu != null && !"".equals(pingsuu)) {
					// The count is raised by one only when its text is not empty; for example, "7"
					// becomes 8 on screen and in Kachange.mpingshu.
					Kachange.mpingshu = Integer.valueOf(pingsuu) + 1;
					txtpinglunshu.setText((Integer.valueOf(pingsuu) + 1) + "");
				}
				// The local row uses the same six keys as the loaded rows, with the current user's
				// profile fields and a fixed just-now label as its time.
				Map item = new HashMap(5);
				item.put("pingid", pingid);
				item.put("userid", Config.userid);
				item.put("content", msg);
				item.put("pic", Config.pic);
				item.put("username", Config.username);
				item.put("add_time", "刚刚");
				// Until the comment list has loaded there is no adapter; the list, requested after
				// this comment was saved, then brings the comment itself.
				if (adapter != null) {
					mdata.add(0, item);
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(KagetDetailActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class jubaoexcutetask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// On an exception ret stays empty, and onPostExecute then shows nothing.
			String ret = "";
			try {
				keys = new String[] { "kauserid", "kaid", "content" };
				values = new String[] { mkuserid + "", mkaid + "", jubaostr };
				signs = new String[] { "true", "true", "false" };
				mPost = new post(keys, values, signs, Config.KA_REPORT_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					ret = status;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A successful report shows a toast and closes the screen; any other non-empty status
			// is shown through Utils.getStatusStr.
			if (Config.SUCCESS.equals(result)) {
				Toast.makeText(KagetDetailActivity.this, "美卡举报成功",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if (result != null && !"".equals(result)) {
					Toast.makeText(KagetDetailActivity.this,
							Utils.getStatusStr(result), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	private class delKadetailTask extends AsyncTask<Void, Void, Void> {
		private String errorlog = "";
		/**
		 * Each run has its own flags, so a failed deletion cannot reuse an earlier success.
		 */
		private boolean doDel = false;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				keys = new String[] { "kauserid", "kaid", "pingid" };
				// The deleted comment is chosen by ipingid from the long-press menu, not by
				// itemid.
				values = new String[] { mkuserid + "", mkaid + "", ipingid + "" };
				signs = new String[] { "true", "true", "true" };
				mPost = new post(keys, values, signs, Config.KA_PING_CANCEL_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						doDel = true;
					} else {
						errorlog = Utils.getStatusStr(status);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On failure the list and the count stay unchanged and only the error text is shown.
			if (!doDel) {
				Toast.makeText(KagetDetailActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// itemid is an int, so remove deletes the row at that index rather than searching for
			// an equal element.
			mdata.remove(itemid);
			Toast.makeText(KagetDetailActivity.this, "评论已删除",
					Toast.LENGTH_SHORT).show();
			// The shown comment count is decremented once the server has deleted the comment,
			// using the same text-to-integer rule as in sendPingTask.
			String pingsuu = txtpinglunshu.getText().toString();
			if (pingsuu != null && !"".equals(pingsuu)) {
				Kachange.mpingshu = Integer.valueOf(pingsuu) - 1;
				txtpinglunshu
						.setText((Integer.valueOf(pingsuu) - 1) + "");
			}
			adapter.notifyDataSetChanged();
		}

	}

	private class delkadetaildata extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// An empty return means an exception occurred; onPostExecute neither toasts nor
			// finishes in that case.
			String ret = "";
			try {
				keys = new String[] { "kaid" };
				values = new String[] { mkaid + "" };
				signs = new String[] { "true" };
				mPost = new post(keys, values, signs, Config.KA_DELETE_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					ret = status;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Config.SUCCESS.equals(result)) {
				Toast.makeText(KagetDetailActivity.this, "美卡已删除",
						Toast.LENGTH_SHORT).show();
				// The deletion is recorded in Kachange before the screen closes with RESULT_OK.
				Kachange.mdel = 1;
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else {
				if (result != null && !"".equals(result)) {
					Toast.makeText(KagetDetailActivity.this,
							Utils.getStatusStr(result), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The edit popup is dismissed so its window does not outlive the activity.
		popE.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent and the push manager each get a matching call in onPause.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key, like the left icon, closes the screen with RESULT_OK and an empty intent,
		// and returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
