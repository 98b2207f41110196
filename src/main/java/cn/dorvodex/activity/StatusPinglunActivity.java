/*
 * Shows one status post with its comments, and lets the viewer like it, comment on it, delete
 * their own comments, and delete the post when it is their own. onCreate reads statususerid and
 * statusid from the launching Intent, wires the views and starts SingleStatusDetailTask. That task
 * fills the header and then starts SingleStatusPinglunTask, which appends the comments to mlist.
 * Each network action runs in its own AsyncTask: the background step posts keys and values through
 * post and reads a JSON "status" field, and onPostExecute updates mlist, the adapter and the count
 * labels on the UI thread. Leaving by the back key or the left icon returns the current like state
 * and count texts as the activity result.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.StatusInfoImageAdapter;
import cn.dorvodex.adapter.StatusPinglunAdapter;
import cn.dorvodex.bean.StatusInfo;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.net.post;
import cn.dorvodex.util.FaceConversionUtil;
import cn.dorvodex.util.Utils;
import cn.dorvodex.view.NoScrollListView;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several fields (msg, pingid, doping, dozan, has_zan) carry values between the UI thread and the
 * inner tasks' background steps, so each task relies on them not changing while it runs.
 */
public class StatusPinglunActivity extends Activity implements View.OnClickListener{
	private static String TAG = StatusPinglunActivity.class.getSimpleName();
	private View plback,imgedit;
	/**
	 * Both ids default to 0 when the Intent lacks them, and they are sent with most of the
	 * requests below.
	 */
	private int statusid=0,statususerid=0;
	private NoScrollListView lv;
	private StatusPinglunAdapter adapter;
	/**
	 * Backing list for the comment adapter; the tasks append to it, insert at index 0 or remove
	 * from it, then notify or replace the adapter.
	 */
	private ArrayList<StatusInfo> mlist = new ArrayList<StatusInfo>();
	private LinearLayout plLinearLayout;
	private ImageView ping_txt,zan;
	private TextView zanshu,ping_count,send;
	/**
	 * has_zan mirrors whether the current user has liked the post; it is set from the detail
	 * response and flipped only after a successful like or unlike. dozan is the outcome flag of
	 * the latest like request.
	 */
	private boolean has_zan=false,dozan=false;
	private View zanView,pingView;
	private View viewE;
	private PopupWindow popE;
	String jubaostr="";
	private EditText et_sendmessage;
	private View ll_facechoose;
	/**
	 * Set in sendPingTask's background step and read in its onPostExecute; pingid receives the
	 * server's id for the new comment there.
	 */
	private boolean doping = false;
	private String msg,pingid = "";
	/**
	 * Only zanStatusTask assigns and uses this instance.
	 */
	private post mPost;
	private ProgressDialog progressDialog;
	/**
	 * Kept so that a new like request starts only after the previous one has finished.
	 */
	private zanStatusTask zanTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_pinglun);
		plback = this.findViewById(R.id.iconleft);
		plLinearLayout = (LinearLayout) this.findViewById(R.id.plLinearLayout);
		lv = (NoScrollListView) this.findViewById(R.id.pinglunList);
		adapter = new StatusPinglunAdapter(this, mlist, plLinearLayout);
		lv.setAdapter(adapter);
		ping_txt = (ImageView) this.findViewById(R.id.msgitem_reply);
		ping_count = (TextView) this.findViewById(R.id.msgitem_replycount);
		imgedit = this.findViewById(R.id.iconright);
		zan = (ImageView) this.findViewById(R.id.msgitem_heart);
		zanshu = (TextView) this.findViewById(R.id.msgitem_heartcount);
		zanView = this.findViewById(R.id.zanlay);
		pingView = this.findViewById(R.id.pinglay);
		Intent it = getIntent();
		statususerid = it.getIntExtra("statususerid", 0);
		statusid = it.getIntExtra("statusid", 0);
		//回复
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		send = (TextView) findViewById(R.id.btn_send);
		ll_facechoose = findViewById(R.id.ll_facechoose);
		send.setOnClickListener(this);
		plback.setOnClickListener(this);
		zanView.setOnClickListener(this);
		pingView.setOnClickListener(this);
		
		// A long press on a row may offer to delete that comment; see ListViewLongClickListener.
		lv.setOnItemLongClickListener( new ListViewLongClickListener());
		// The edit menu is built only for the post's owner; for anyone else the right icon is
		// hidden, so popE stays null and the delete flow cannot be reached.
		if(statususerid != Config.userid)
			imgedit.setVisibility(View.GONE);
		else
			popeditWindow();
		// The dialog is dismissed in SingleStatusDetailTask.onPostExecute and again in
		// SingleStatusPinglunTask.onPostExecute; dismissing it twice has no further effect.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();
		//动态详情
		new SingleStatusDetailTask().execute(statususerid,statusid);
	}
	
	/**
	 * Builds the owner's drop-down menu with the edit and report entries and their divider hidden,
	 * which leaves only delete. The popup needs a background drawable so that outside touches
	 * dismiss it, and it needs focus so that its items receive taps.
	 */
	private void popeditWindow(){
		viewE = LayoutInflater.from(this).inflate(R.layout.kadetail_top_pop, null);
		TextView del = (TextView)viewE.findViewById(R.id.kadetail_edit_del);
		TextView bianji = (TextView)viewE.findViewById(R.id.kadetail_edit_bianji);
		TextView jubao = (TextView)viewE.findViewById(R.id.kadetail_edit_jubao);
		
		TextView fenge1 = (TextView)viewE.findViewById(R.id.fenge1);
		TextView fenge2 = (TextView)viewE.findViewById(R.id.fenge2);
		bianji.setVisibility(View.GONE);
		fenge2.setVisibility(View.GONE);
		jubao.setVisibility(View.GONE);
		if(statususerid != Config.userid){
			del.setVisibility(View.GONE);
			fenge1.setVisibility(View.GONE);
		}
		
		popE = new PopupWindow(viewE, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
		// 需要设置一下此参数，点击外边可消失
		popE.setBackgroundDrawable(new BitmapDrawable());
		//设置点击窗口外边窗口消失
		popE.setOutsideTouchable(true);
		// 设置此参数获得焦点，否则无法点击
		popE.setFocusable(true);
		imgedit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the popup below imgedit, shifted 75dp to the left after Utils.dip2px
				// converts that offset to pixels.
				popE.showAsDropDown(imgedit, -Utils.dip2px(StatusPinglunActivity.this, 75), 0);
			}

		});

	}
	//编辑菜单点击
	public void selectEditPop(View v){
		// Receives a tapped menu view; only the delete entry acts, first opening the confirmation
		// and then closing the popup.
		switch(v.getId()){
		case R.id.kadetail_edit_del:
			delStatusInfo();
			popE.dismiss();
			break;
		default:
			break;
		}
	}
	
	private void delStatusInfo(){
		// Asks for confirmation in AlertActivity with a cancel option; request code 98 routes a
		// confirmed answer to delStatusTask in onActivityResult.
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "提示");
		intent.putExtra("msg", "确定要删除动态吗？");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 98);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns the same result bundle as the left icon, so the caller gets the latest like
		// state and counts; the counts are sent as the label strings, not as parsed numbers.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent it = new Intent();
			Bundle bl = new Bundle();
			bl.putInt("statusid", statusid);
			bl.putBoolean("has_zan", has_zan);
			bl.putString("ping_count", ping_count.getText().toString());
			bl.putString("zan_count", zanshu.getText().toString());
			it.putExtras(bl);
			setResult(RESULT_OK, it);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Same result as the back key; see onKeyDown.
		case R.id.iconleft:
			Intent it = new Intent();
			Bundle bl = new Bundle();
			bl.putInt("statusid", statusid);
			bl.putBoolean("has_zan", has_zan);
			bl.putString("ping_count", ping_count.getText().toString());
			bl.putString("zan_count", zanshu.getText().toString());
			it.putExtras(bl);
			setResult(RESULT_OK, it);
			finish();
			break;
		case R.id.zanlay:
			// has_zan changes only when a like request ends, so a tap while one runs is ignored.
			if (zanTask == null || zanTask.getStatus() == AsyncTask.Status.FINISHED)
				(zanTask = new zanStatusTask()).execute();
			break;
		case R.id.pinglay:
			// Tapping the comment area makes the input focusable, focuses it and opens the soft
			// keyboard for it.
			et_sendmessage.setFocusableInTouchMode(true);
			et_sendmessage.requestFocus();
			InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et_sendmessage, 0);
			break;
		case R.id.btn_send:
			// Hides the keyboard, cursor and face panel before sendPing validates and sends the
			// text.
			InputMethodManager inputManager =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			et_sendmessage.setCursorVisible(false);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);
			ll_facechoose.setVisibility(View.GONE);
			sendPing();
			break;
		}
	}
	

	private void sendPing() {
		// msg is kept in a field because sendPingTask reads it in the background and again in
		// onPostExecute to build the local comment row.
		msg = et_sendmessage.getText().toString();
		boolean alert =false;
		String alertstr = "";
		if (msg!=null){
			// The checks run in order, so text over 50 characters gets the first alert and empty
			// text gets the second. Any alert opens AlertActivity without a cancel button and
			// sends no request. For example, a 30-character text passes both checks and starts
			// sendPingTask.
			if(msg.length()>50){
				alert =  true;
				alertstr="内容不能超过50个字";
			}if(msg.length()==0 ){
				alert =  true;
				alertstr="内容不能为空";
			}
			if(alert){
				Intent intent = new Intent(this, AlertActivity.class);
				intent.putExtra("title", "提示");
				intent.putExtra("msg", alertstr);
				intent.putExtra("ok", "确定");
				intent.putExtra("cancel", false);
				startActivity(intent);
			}else{
				new sendPingTask().execute();
			}
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 98, the delete confirmation, is handled, and only when AlertActivity
		// returned RESULT_OK.
		if(resultCode == RESULT_OK){//删除规程处理
			switch(requestCode){
			case 98:
				new delStatusTask().execute();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics and push libraries in step with the activity
		// lifecycle.
		MobclickAgent.onResume(this);
		XGPushManager.onActivityStarted(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}

	// 评论菜单-删除
	class ListViewLongClickListener implements AdapterView.OnItemLongClickListener {
		/**
		 * ad is kept so that the cancel item can close the dialog.
		 */
		AlertDialog ad;
		String[] items = { "删除", "取消" };

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, final long id) {
			NoScrollListView lv = (NoScrollListView) parent;
			// Only rows whose userid equals the logged-in user's id open the menu; returning true
			// consumes the press either way.
			StatusInfo ping = (StatusInfo) lv.getItemAtPosition(position);
			// 判断是否自己的评论
			if (Config.userid == ping.getUserid())
				displayDialog(position, (int) id);
			return true;
		}
	
		/**
		 * The row id from the adapter is passed on as the pingid to delete; delPingTask later
		 * removes the row only if the item at position still has that pingid.
		 */
		void displayDialog(final int position, final int pingId) {
			ad = new AlertDialog.Builder(StatusPinglunActivity.this)
					.setItems(items, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Item 0 is delete and item 1 is cancel, matching the order of
								// items.
								new delPingTask().execute(position, pingId);
								break;
							case 1:
								ad.cancel();
								break;
							}
						}
	
					}).create();
			ad.show();
		}
	}
	
	class SingleStatusDetailTask extends AsyncTask<Integer, Void, StatusInfo>{
		
		/**
		 * statusinfo stays null unless the response status equals Config.SUCCESS and carries a
		 * data object.
		 */
		private StatusInfo statusinfo;
		private Bitmap bitmap;
		private AsyncImageLoader asyncImageLoader;
		private String errorlog="";
		@Override
		protected void onPreExecute(){
			asyncImageLoader = new AsyncImageLoader();
			bitmap = null;
			statusinfo = null;
		}
		@Override
		protected StatusInfo doInBackground(Integer... params) {
			String[] keys = { "statususerid", "statusid","pagesize"};
			// pagesize "0" is sent along with the two ids, and the response's "data" is read as a
			// single object.
			String[] values = { params[0] + "", params[1] + "","0"};
			String[] signs = { "true", "true","true"};
			try {
				post mPost = new post(keys, values, signs, Config.STATUS_GET_URL);
				mPost.doPostUrl();
				String mresult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mresult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						//动态详情
						JSONObject ja = dataJson.getJSONObject("data");
						if (ja != null) {
							statusinfo = new StatusInfo();
							statusinfo.setStatusid(ja.getInt("statusid"));
							statusinfo.setUserid(ja.getInt("userid"));
							statusinfo.setType(ja.getInt("type"));
			   				statusinfo.setUsername(ja.getString("username"));
							statusinfo.setUserpic(ja.getString("userpic"));
							statusinfo.setContent(ja.getString("content"));
							statusinfo.setPic(ja.getString("pic"));
							statusinfo.setThumbnailpic(ja.getString("thumbnailpic"));
							statusinfo.setZan_count(ja.getInt("zan_count"));
							statusinfo.setHasZan(ja.getInt("has_zan"));
							statusinfo.setPing_count(ja.getInt("ping_count"));
							statusinfo.setHasPing(ja.getInt("has_ping"));
							statusinfo.setTag(ja.getString("tag"));
							statusinfo.setAdd_time(ja.getString("add_time"));
						}
					}else{
						// A non-success status is turned into a message via Utils.getStatusStr; an
						// exception returns null and leaves errorlog empty.
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(StatusPinglunActivity.class.getName(), "return status null");
				}
				return statusinfo;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(StatusInfo result) {
			progressDialog.dismiss();
			// The comment list loads whenever no error text was set, including when the request
			// threw. A server error shows a toast instead, and the list stays empty.
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(StatusPinglunActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}else{
				new SingleStatusPinglunTask().execute(statususerid,statusid);
			}
			// The header is filled only from a parsed result. When has_zan was 1, the icon
			// switches to the liked image and has_zan is set, so the next like tap calls the
			// cancel URL.
			if (result != null) {
				setSingleStatusDetail();
				if(result.getHasZan() == 1){
					has_zan = true;
					zan.setImageResource(R.drawable.like_down2);
				}
			}
		}
		
		/**
		 * Reads the task's statusinfo field, so it must run only after a non-null result.
		 */
		private void setSingleStatusDetail() {
			ImageView head = (ImageView) findViewById(R.id.msgitem_head);
			TextView name = (TextView) findViewById(R.id.msgitem_name);
			TextView date = (TextView) findViewById(R.id.msgitem_date);
			TextView content = (TextView) findViewById(R.id.msgitem_content);
			ImageView heartPic = (ImageView) findViewById(R.id.msgitem_heart);
			TextView heartCnt = (TextView) findViewById(R.id.msgitem_heartcount);
			ImageView view = (ImageView) findViewById( R.id.msgitem_reply);
			TextView plCnt = (TextView) findViewById(R.id.msgitem_replycount);
			TextView tag = (TextView) findViewById(R.id.msgitem_tag);
			GridView gv = (GridView) findViewById(R.id.msgitem_gridView);
			
			bitmap = null;
			String imageUrl = statusinfo.getUserpic();
			// The avatar is looked up first in the file cache. Otherwise the ImageView is tagged
			// with the URL so the loader's callback can find it by tag inside plLinearLayout, and
			// a bitmap returned at once is applied directly.
			bitmap = getBitmapFromUrl(imageUrl);
			if (bitmap != null) {
				head.setImageBitmap(bitmap);
			} else {
				head.setTag(imageUrl);
				bitmap = asyncImageLoader.loadBitmap(imageUrl,
										new AsyncImageLoader.ImageCallback() {
	
											@Override
											public void imageLoaded(
													Bitmap bitmap, String imageUrl) {
												ImageView imageViewByTag = (ImageView) plLinearLayout
														.findViewWithTag(imageUrl);
												if (imageViewByTag != null && bitmap != null)
													imageViewByTag.setImageBitmap(bitmap);
											}
										});
	
				if (bitmap != null)
					head.setImageBitmap(bitmap);
			}
	
			name.setText(statusinfo.getUsername());
			date.setText(statusinfo.getAdd_time());
			// The content passes through FaceConversionUtil.getExpressionString before display,
			// and Utils.extractUrl2Link is then applied to the TextView.
			SpannableString spannableString = FaceConversionUtil.getInstace(  ).getExpressionString(StatusPinglunActivity.this, statusinfo.getContent());  
			content.setText(spannableString);
			Utils.extractUrl2Link(content);
			if(statusinfo.getHasZan()==1)
				heartPic.setImageResource(R.drawable.like_down2);
			heartCnt.setText(statusinfo.getZan_count() + "");
			plCnt.setText(statusinfo.getPing_count() + "");
			tag.setText(statusinfo.getTag());
			String pic = statusinfo.getPic();
			String thumbnailpic = statusinfo.getThumbnailpic();
			// pic and thumbnailpic are "|"-separated lists; split takes a regex, so the bar is
			// escaped. The grid uses only non-blank trimmed thumbnails, so "a.jpg| |b.jpg" gives
			// two. The grid is hidden when none remain or when pic is empty.
			if(!"".equals(pic)){
				String[] pics = pic.split("\\|");
				String[] tnpics = thumbnailpic.split("\\|");
				List<String> piclist = new ArrayList<String>();
				for(int i=0;i<tnpics.length;i++){
					String picurl = tnpics[i].trim();
					if(picurl!=null && picurl.length()>0)
						piclist.add(picurl);
				}
				if(piclist!=null && piclist.size()>0){
					gv.setVisibility(View.VISIBLE);
					StatusInfoImageAdapter imageAdapter = new StatusInfoImageAdapter(
							StatusPinglunActivity.this, gv, null, piclist,pics,tnpics);
					gv.setAdapter(imageAdapter);
					imageAdapter.notifyDataSetChanged();
				}else{
					gv.setVisibility(View.GONE);
				}
	
			}else{
				gv.setVisibility(View.GONE);
			}
			
		}
	
		private Bitmap getBitmapFromUrl(String url) {
			Bitmap bitmap = null;
			try {
				ImageFileCache fileCache = new ImageFileCache();
				// Any exception from the cache is swallowed and yields null, which sends the
				// caller to the async loader.
				bitmap = fileCache.getImageFile(url);// 文件缓存
			} catch (Exception e) {
			}
			return bitmap;
		}
	}
	
	class SingleStatusPinglunTask extends AsyncTask<Integer, Void, ArrayList<StatusInfo>>{

		ArrayList<StatusInfo> list;
		private String errorlog="";
		@Override
		protected void onPreExecute(){
			
		}
		@Override
		protected ArrayList<StatusInfo> doInBackground(Integer... params) {
			String[] keys = { "statususerid", "statusid","page","pagesize"};
			// Page 0 with a page size of 10000 fetches the comments in a single request.
			String[] values = { params[0] + "", params[1] + "","0","10000"};
			String[] signs = { "true", "true","true","true"};
			try {
				post mPost = new post(keys, values, signs, Config.STATUS_PING_LISTS_URL);
				mPost.doPostUrl();
				String mresult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mresult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray jb = dataJson.getJSONArray("data");
						if (jb != null) {
							list = new ArrayList<StatusInfo>();
							for (int i = 0; i < jb.length(); i++) {
								StatusInfo siTemp = new StatusInfo();
								JSONObject row = jb.getJSONObject(i);
								siTemp.setPingid(row.getInt("pingid"));
								siTemp.setUserid(row.getInt("userid"));
								siTemp.setUsername(row.getString("username"));			
								// The comment author's picture comes from the row's "pic" key.
								siTemp.setUserpic(row.getString("pic"));		
								siTemp.setContent(row.getString("content"));
								siTemp.setAdd_time(row.getString("add_time"));
								list.add(siTemp);
							}
						}
					}else{
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(StatusPinglunActivity.class.getName(), "return status null");
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				// Only an exception sets this message. A non-success status uses getStatusStr
				// instead, and both of these cases leave list null.
				errorlog = "找不到网络了";
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<StatusInfo> result) {
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(StatusPinglunActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}
			if(result!= null && result.size()>0){
				// Results are appended to mlist rather than replacing it; then a new adapter is
				// set on the list view and the loading dialog is closed.
				mlist.addAll(result);
			}
			adapter = new StatusPinglunAdapter(StatusPinglunActivity.this, mlist,plLinearLayout);
			lv.setAdapter(adapter);
			progressDialog.dismiss();
			
		}
	}
	
	//删除评论
	class delPingTask extends  AsyncTask<Integer, Void,Integer[]>{

		/**
		 * result defaults to {0,0}. flag turns true only for a success status, and result then
		 * holds the position and pingid.
		 */
		Integer  result[]={0,0};
		boolean flag = false;
		@Override
		protected Integer[] doInBackground(Integer... params) {
			String[] keys = { "statususerid", "statusid","pingid"};
			String[] values = { statususerid+ "", statusid+ "",params[1]+ ""};
			String[] signs = { "true","true", "true"};
			try {
				post mPost = new post(keys, values, signs,Config.STATUS_PING_CANCEL_URL);
				mPost.doPostUrl();
				String mresult = mPost.doPost();
				JSONObject newjson = new JSONObject(mresult);
				String status = newjson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						result[0] = params[0];
						result[1] = params[1];
						flag = true;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer [] result) {
			if (flag == true) {
				// The row at the saved position is removed only if its pingid still matches. The
				// count label drops by one whenever it is non-empty, so "5" becomes "4".
				StatusInfo si = mlist.get(result[0]);
				if (si!=null && result[1] == (si.getPingid()))
					mlist.remove(si);
				adapter.notifyDataSetChanged();
				String pingsuu = ping_count.getText().toString();
				if (pingsuu != null && !"".equals(pingsuu)){
					ping_count.setText((Integer .valueOf(pingsuu) - 1) + "");
				}
			} 
		}
	}
	//删除动态
	class delStatusTask extends  AsyncTask<Void, Void,Void>{
		boolean flag = false;
		@Override
		protected Void doInBackground(Void... params) {
			String[] keys = { "statusid"};
			String[] values = { statusid+ ""};
			String[] signs = { "true"};
			try {
				post mPost = new post(keys, values, signs,Config.STATUS_DEL_URL);
				mPost.doPostUrl();
				String mresult = mPost.doPost();
				JSONObject newjson = new JSONObject(mresult);
				String status = newjson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						flag = true;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (flag == true) {
				// On success the user is sent to StatusInfoListActivity and this screen finishes;
				// a failure shows nothing.
				Toast.makeText(StatusPinglunActivity.this, "动态已删除", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(StatusPinglunActivity.this, StatusInfoListActivity.class);
				startActivity(intent);
				finish();
			} 
		}
	}
	
	//回复消息
	private class sendPingTask extends AsyncTask<Void, Void, Void> {
		private String errorlog="";
		@Override
		protected Void doInBackground(Void... unused) {
			// doping is reset on each run, so a failed request never reuses the previous success.
			doping = false;
			try {
				String[] keys = { "statususerid", "statusid","content"};
				String[] values = { statususerid+ "", statusid+ "",msg+ ""};
				// content is the only value whose sign flag is "false".
				String[] signs = { "true","true", "false"};
				post mPost = new post(keys, values, signs,Config.STATUS_PING_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONObject object = dataJson.getJSONObject("data");
						if(object!=null)
							pingid = object.getString("pingid");
						doping = true;
					}else{
						errorlog = Utils.getStatusStr(status);
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(doping){
				// On success the input is cleared and the reply count label rises by one, for
				// example from "4" to "5". A local StatusInfo built from Config's user fields and
				// the server pingid is inserted at the top, so the comment appears without a
				// reload.
				et_sendmessage.setText("");
				String pingsuu = ping_count.getText().toString();
	            if (pingsuu != null && !"".equals(pingsuu)){
	            	ping_count.setText((Integer .valueOf(pingsuu) + 1) + "");
	            }
				StatusInfo siTemp = new StatusInfo();
				siTemp.setPingid(Integer.valueOf(pingid));
				siTemp.setUserid(Config.userid);
				siTemp.setUsername(Config.username);			
				siTemp.setUserpic(Config.pic);		
				siTemp.setContent(msg);
				siTemp.setAdd_time("刚刚");
				mlist.add(0, siTemp);
				adapter.notifyDataSetChanged();
			}else{
				if(errorlog!=null && errorlog.length()>0)
					Toast.makeText(StatusPinglunActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}

		}
	}
	
	private class zanStatusTask extends AsyncTask<Void, Void, Void> {
		private String errorlog="";
		@Override
		protected Void doInBackground(Void... params) {
			// has_zan picks the cancel or like URL; it is read here but changed only in
			// onPostExecute.
			dozan = false;
			String[] keys , values ,signs ;
			try {
				keys = new String[] { "statusid", "statususerid"};
				values = new String[] { statusid+ "", statususerid+ ""};
				signs = new String[] { "true", "true"};			
				if(has_zan){
					mPost = new post(keys, values, signs,Config.STATUS_ZAN_CANCEL_URL);
				}else{
					mPost = new post(keys, values, signs,Config.STATUS_ZAN_URL);
				}
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						dozan = true;
					}else{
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
			if(dozan){
				// The label is parsed as an int, so it must hold the number set from the detail
				// response. Each success flips the state, for example liked at 12 becomes unliked
				// at 11 with the gray icon.
				int zshu = Integer.parseInt(zanshu.getText().toString());
				if(has_zan){
					has_zan=false;
					zshu--;
					zanshu.setText(zshu+"");
					zan.setImageResource(R.drawable.like_gray);
				}else{
					has_zan=true;
					zshu++;
					zanshu.setText(zshu+"");
					zan.setImageResource(R.drawable.like_down2);
				}
			}else{
				// Any failure, including an exception, shows this same toast.
				Toast.makeText(StatusPinglunActivity.this, "点赞出现问题，请稍后再试", Toast.LENGTH_SHORT).show();
			}

		}
	}
	
}
