/*
 * Shows the user's own list of cards in a pull-to-refresh list that sits beside a sliding left
 * menu. Pulling down reloads from page 1, and pulling up appends the next page of five items. A
 * busy flag stops overlapping list loads. Each row is a string map that the adapter reads, and a
 * background task toggles likes on a row. Tapping a row opens a detail screen for result, and the
 * changes it makes come back through the static Kachange fields. These fields are then written
 * into the same list index.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.MykaAdapter;
import cn.dorvodex.bean.Kachange;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyKaActivity extends SlidingActivity {
	private static String TAG="MyKaActivity";
	private PullToRefreshListView mpulllistView=null;
	private LeftMenuActivity leftMenu;
 	private SlidingMenu menu;
 	private post mPost;
 	private List mdata=new ArrayList();
 	PopupWindow pop;
 	MykaAdapter adapter;
 	private View view;
 	private int pageno=1;
 	/**
 	 * Page size sent with every list request. pageno is the next page to fetch and only advances
 	 * after a non-empty page.
 	 */
 	private int pageSize=5;
 	/**
 	 * Cleared before a pull starts a load and set again in onPostExecute. While it is false,
 	 * further pulls are ignored.
 	 */
 	private boolean poststatus = true;
 	private TextView alert;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myka);
		alert=(TextView)findViewById(R.id.alert);
		// 加载左边的Menu
		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);

		// 初始化左边的menu
		leftMenu = new LeftMenuActivity(this,7,menu);
		leftMenu.initMenu();
		mpulllistView = (PullToRefreshListView) findViewById(R.id.myka_listview);
		mpulllistView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false, true) proxy selects only the bottom loading layout, so these labels apply to
		// pull-up loading.
		mpulllistView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mpulllistView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mpulllistView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
		// Set a listener to be invoked when the list should be refreshed.
		mpulllistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if(mpulllistView.isHeaderShown()&&poststatus){
					poststatus=false;
					// Resetting to page 1 makes onPostExecute clear mdata before adding the fresh
					// rows.
					pageno=1;
					new setmykalistviewdata().execute();
				}else if(mpulllistView.isFooterShown()&&poststatus){
					poststatus=false;
					new setmykalistviewdata().execute();
				}
			}
		});
		adapter=new MykaAdapter(this,mdata,mpulllistView);
		mpulllistView.setAdapter(adapter);
		mpulllistView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener(){    
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				ListView listView = (ListView) arg0;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) listView.getItemAtPosition(arg2);
				Intent intent = new Intent(MyKaActivity.this, KagetDetailActivity.class);
				intent.putExtra("kaid", map.get("kaid").toString());
				intent.putExtra("kauserid", map.get("kauserid").toString());
				intent.putExtra("backflg", "1");
				// arg2 is the ListView position. Subtracting one assumes a single header row
				// before the items, which turns it into the mdata index that onActivityResult
				// patches.
				Kachange.kaposition=arg2-1;
				startActivityForResult(intent,EDIT_KA_FLG);
			}
		});
		// Initial load of page 1.
		new setmykalistviewdata().execute();
		View addmeika=findViewById(R.id.iconright);
		addmeika.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MyKaActivity.this,CreateMakarActivity.class);
				startActivity(intent);
				// Finishing here means this list is not left on the back stack behind the create
				// screen.
				finish();
			}
		});
	}
	private Map<String, Object> map;
	private int itemId;
	public void mykaZanKa(int positino,Map<String, Object> map){
		this.itemId=positino;
		this.map=map;
		// itemId must be a valid mdata index, because onPostExecute reinserts there. Each task
		// copies map and itemId when made and keeps its own dozan, so a second tap changes neither.
		new zanKaTask().execute();
	}
	/**
	 * Takes a View parameter, the signature Android requires for click handlers named in layout
	 * XML.
	 */
	public void toggleMenu(View view) {
		menu.toggle();
	}
	public void menuClick(View v){
		leftMenu.menuClick(v);
	}
	/**
	 * Sent unchanged as filters with every list request; nothing in this class changes them.
	 */
	private int gender=0;
	private int samecity=0;
	private class setmykalistviewdata extends AsyncTask<Void, Void, List> {
		private String errorlog = "";
		@Override
		protected List doInBackground(Void... params) {
			List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
			Map<String, Object> map=null;
			try {
				// own is always "1". Each value has a matching "true" entry in checks.
				String[] keys = { "own", "page", "pagesize","gender","samecity" };
				String[] datas = { "1", pageno+"",pageSize+"",gender+"",samecity+"" };
				String[] checks = { "true", "true", "true","true","true" };
				mPost = new post(keys, datas, checks, Config.KA_LIST_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
							JSONArray array=dataJson.getJSONArray("data");
							for (int i=0;i<array.length();i++){
									JSONObject data=array.getJSONObject(i);
									// Each server record is copied into a 12-key map under local
									// key names, for example pic becomes meikapic and zan_count
									// becomes zanshu.
									map=new HashMap<String, Object>(12);
								    map.put("kaid", data.getString("kaid"));
							        map.put("kauserid", data.getString("kauserid"));
							        map.put("meikapic",data.getString("pic"));
							        map.put("piccontent",data.getString("content"));
									map.put("placed1",data.getString("addr_level1_name"));
									map.put("placed2",data.getString("addr_level2_name"));
									map.put("has_zan",data.getString("has_zan"));
									map.put("zanshu",data.getString("zan_count"));
									map.put("pinglunshu",data.getString("ping_count"));
									map.put("photo",data.getString("userpic"));
									map.put("name",data.getString("username"));
									map.put("tag",data.getString("tag"));
							        listitem.add(map);
								}
						return listitem;
					} else {
						// A non-success status returns an empty list and shows the mapped status
						// text as a toast.
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception partway through the array still returns the rows parsed before it,
				// along with the network toast.
				errorlog = "找不到网络了";
			}
			return listitem;
		}
		@Override
		protected void onPostExecute(List data) {
			super.onPostExecute(data);
			if(errorlog!=null&&errorlog.length()>0){
				Toast.makeText(MyKaActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}
			// The empty-state text appears only when the first page is empty, and a later empty
			// page hides it. If loading page 1 fails, the list is still cleared below.
			if((data==null||data.size()==0)&&pageno==1){
				alert.setVisibility(View.VISIBLE);
			}else{
				alert.setVisibility(View.GONE);
			}
			if(pageno==1){
				mdata.clear();
			}
			if(data!=null&&data.size()>0){
				mdata.addAll(data);
				// The next page is requested only after rows arrive. For example, a first load of
				// five rows moves pageno from 1 to 2, so the next pull-up asks for page 2.
				pageno=pageno+1;
				adapter.notifyDataSetChanged();
			}else{
				adapter.notifyDataSetChanged();
			}
			mpulllistView.onRefreshComplete();  
		    // Releases the busy flag for both success and failure.
		    poststatus=true;
		}
	}
	private class zanKaTask extends AsyncTask<Void, Void, Void> {
		private final Map<String, Object> map = MyKaActivity.this.map;
		private final int itemId = MyKaActivity.this.itemId;
		private boolean dozan;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] keys = { "kaid", "kauserid" };
				String[] datas = { map.get("kaid").toString(), map.get("kauserid").toString() };
				String[] checks = {"true","true"};
				// A row already liked ("1") calls the cancel URL; otherwise it calls the like URL.
				if(map.get("has_zan").toString().equals("1")){
					mPost = new post(keys, datas, checks, Config.KA_ZAN_CANCEL_URL);
				}else{
					mPost = new post(keys, datas, checks, Config.KA_ZAN_URL);
				}
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						// dozan becomes true only on a success status. Any other status or an
						// exception leaves it false, which gives the failure toast.
						dozan=true;
					} else {
						Log.d(TAG, Utils.getStatusStr(status));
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
				// remove matches by map equality. The same map is then mutated and reinserted at
				// itemId, so the row keeps its place.
				mdata.remove(map);
				int zshu=Integer.parseInt(map.get("zanshu").toString());
				// The count moves by one in the direction of the toggle. For example, zanshu "7"
				// with has_zan "0" becomes "8" with has_zan "1".
				if(map.get("has_zan").toString().equals("1")){
					zshu=zshu-1;
					map.put("has_zan", "0");
					map.put("zanshu", zshu+"");
				}else{
					zshu=zshu+1;
					map.put("has_zan", "1");
					map.put("zanshu", zshu+"");
				}
				mdata.add(itemId,map);
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(MyKaActivity.this, "点赞出现问题，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Request code that links the detail screen's result back to onActivityResult.
	 */
	private static final int EDIT_KA_FLG=100; 
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			if (requestCode==EDIT_KA_FLG){
				// -1 means no row is pending, so an unexpected result changes nothing.
				if(Kachange.kaposition!=-1){
					// mdel == 1 drops the row; otherwise the edited fields are copied into it.
					if(Kachange.mdel==1){
						mdata.remove(Kachange.kaposition);
					}else{
						Map<String, Object> item=(Map<String, Object>) mdata.get(Kachange.kaposition);
						// Removing and re-adding at the same index keeps the row's position while
						// replacing its content.
						mdata.remove(Kachange.kaposition);
						// The picture is replaced only when a non-empty new path differs from the
						// current one. The other fields are overwritten without any check.
						if(Kachange.mpic!=null&&!"".equals(Kachange.mpic)&&!item.get("meikapic").equals(Kachange.mpic)){
							item.put("meikapic",Kachange.mpic);
						}
						item.put("has_zan", Kachange.mhaszan);
						item.put("zanshu", Kachange.mzanshu);
						item.put("pinglunshu",Kachange.mpingshu);
						item.put("placed1",Kachange.mplaced1);
						item.put("placed2",Kachange.mplaced2);
						item.put("piccontent", Kachange.mdesc);
						mdata.add(Kachange.kaposition,item);
				 }
				 // Reset so that a later result cannot patch the same index again.
				 Kachange.kaposition=-1;
				 adapter.notifyDataSetChanged();
			 }
		 }
	 }
 }
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics and push-tracking session calls; each one is matched by the call in onPause.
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
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first Back press always shows the toast. A second
			// press within 2000 ms finishes the activity; for example, presses at t and t+1500
			// exit, while a press at t+2500 shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is always consumed here, and every other key goes to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
