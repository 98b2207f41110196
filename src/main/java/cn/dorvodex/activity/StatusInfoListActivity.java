/*
 * Shows a paged feed of status posts behind a left sliding menu and lets the user open, like,
 * unlike and delete them. Three AsyncTask types post to Config URLs through post and parse a JSON
 * reply whose status field must equal Config.SUCCESS. Their onPostExecute methods then change
 * msgdatalist, the list StatusInfoAdapter draws, and call notifyDataSetChanged. getDataTask reads
 * the shared page counter and the poststatus flag, which keep list loads one at a time: a caller
 * clears poststatus before execute and the task sets it back when done. Results from
 * StatusPinglunActivity come back through onActivityResult and patch matching items in place.
 */
package cn.dorvodex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.StatusInfoAdapter;
import cn.dorvodex.bean.StatusInfo;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusInfoListActivity extends SlidingActivity {

	private SlidingMenu menu;
	private LeftMenuActivity leftMenu;

	/**
	 * Request code for opening a status's comment screen; onActivityResult only acts on results
	 * returned with it.
	 */
	public static final int STATUS_INFO_SEND_CODE = 401;
	/**
	 * Rows asked for in each list request.
	 */
	static int pagesize = 20;
	private PullToRefreshListView mPullRefreshListView;
	StatusInfoAdapter msgAdapter;
	StatusInfo msg = new StatusInfo();
	private int itemId = 0;
	List<StatusInfo> msgdatalist = new ArrayList<StatusInfo>();
	int own = 0;
	/**
	 * Next page to fetch, starting at 1; getDataTask sends it and adds one after each reply that
	 * carries a list, and a header pull sets it back to 1. Example: after two loaded pages it is
	 * 3, so a footer pull asks for page 3.
	 */
	int page = 1;
	private AlertDialog ad;
	private String TAG = "StatusInfoListActivity";
	private long mExitTime;
	/**
	 * True when no list load is running; refresh gestures start a getDataTask only while it is
	 * true.
	 */
	private boolean poststatus = true;
	private TextView alert;

	// 正在加载
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);

		// 设置左侧菜单内容
		setBehindContentView(R.layout.leftmenu);

		// SlidingMenu配置信息
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);

		leftMenu = new LeftMenuActivity(this, 4,
				menu);
		leftMenu.initMenu();

		alert = (TextView) findViewById(R.id.alert);

		// 跳转到写状态页面
		View scpost = findViewById(R.id.iconright);

		// 定义正在加载progressDialog，在前台有效。
		progressDialog = new ProgressDialog(StatusInfoListActivity.this);
		// Shown only for the first load; getDataTask dismisses it and sets the field to null, so
		// later loads show only the pull-to-refresh spinner.
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.msg_listview);
		// BOTH enables pulls from the top and from the bottom; the labels set below change only
		// the end (footer) layout, which loads more rows.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						// Do work to refresh the list here.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// A header pull reloads from page 1 and a footer pull fetches the next
						// page; both are skipped while poststatus shows a load in flight.
						if (mPullRefreshListView.isHeaderShown()
								&& poststatus) {
							poststatus = false;
							page = 1;
							new getDataTask().execute();
						} else if (mPullRefreshListView.isFooterShown()
								&& poststatus) {
							poststatus = false;
							new getDataTask().execute();
						}
					}
				});

		mPullRefreshListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The code takes position 1 as msgdatalist index 0, one header row ahead
						// of the data.
						StatusInfo statusinfo = msgdatalist.get(position - 1);
						Intent intent = new Intent(StatusInfoListActivity.this,
								StatusPinglunActivity.class);
						intent.putExtra("statusid", statusinfo.getStatusid());
						intent.putExtra("statususerid", statusinfo.getUserid());
						// The request code lets onActivityResult copy back the counts the comment
						// screen returns.
						startActivityForResult(intent, STATUS_INFO_SEND_CODE);
					}

				});
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(new ListViewLongClickListener());

		msgAdapter = new StatusInfoAdapter(mPullRefreshListView, msgdatalist,
				StatusInfoListActivity.this);
		mPullRefreshListView.setAdapter(msgAdapter);
		// Cleared before the first load, as the refresh listener does, so a pull during it starts
		// no second task.
		poststatus = false;
		new getDataTask().execute();

		// 跳转到写状态页面
		scpost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StatusInfoListActivity.this,
						StatusCreateActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Saves the list index and item in fields that each new zanKaTask copies, so a second call
	 * before the first task finishes leaves the first task's item alone.
	 */
	public void ZanStatus(int itemId, StatusInfo msg) {
		this.itemId = itemId;
		this.msg = msg;
		new zanKaTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		XGPushManager.onActivityStarted(StatusInfoListActivity.this);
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
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// A back press more than 2000 ms after the last hint only shows the hint again; a
			// second press within that window finishes the activity.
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

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}

	// 根据返回结果刷新数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case STATUS_INFO_SEND_CODE:
				// Expects statusid as an int and ping_count and zan_count as decimal strings; the
				// like flag arrives as a boolean and is stored as 1 or 0.
				Bundle bl = data.getExtras();
				int statusId = bl.getInt("statusid");
				// Loops over every item, so each entry with that status id gets the new counts.
				for (StatusInfo si : msgdatalist) {
					if (statusId == si.getStatusid()) {
						si.setPing_count(Integer.parseInt(bl
								.getString("ping_count")));
						si.setZan_count(Integer.parseInt(bl.getString("zan_count")));
						si.setHasZan(bl.getBoolean("has_zan")?1:0);
					}
				}
				msgAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	}

	// 长按删除状态
	class ListViewLongClickListener implements AdapterView.OnItemLongClickListener {
		String[] items = { "删除", "取消" };
		int statusId = 0;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			ListView lv = (ListView) parent;
			// getItemAtPosition goes through the ListView's own adapter, which accounts for header
			// rows, while delStatusTask still gets the raw position.
			StatusInfo statusinfo = (StatusInfo) lv.getItemAtPosition(position);
			statusId = statusinfo.getStatusid();
			displayDialog(position, statusId);
			return true;
		}

		void displayDialog(final int position, int pingId) {
			ad = new AlertDialog.Builder(StatusInfoListActivity.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

							case 0:
								// Passes the raw list position and the id saved by the last long
								// click; the task subtracts one from the position.
								new delStatusTask().execute(position, statusId);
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

	// 使用AsyncTask完成耗时操作
	class delStatusTask extends AsyncTask<Integer, Void, Boolean> {
		boolean flag = false;
		/**
		 * Set to the execute arguments: index 0 is the list position, index 1 the status id.
		 */
		Integer[] ids = { 0, 0 };

		@Override
		protected Boolean doInBackground(Integer... params) {
			ids = params;
			String[] keys = { "statusid", };
			String[] values = { "" + params[1] };
			String[] signs = { "true" };
			String mresult = null;
			post mPost;
			try {
				mPost = new post(keys, values, signs, Config.STATUS_DEL_URL);
				mPost.doPostUrl();
				mresult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mresult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						flag = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			// Example: a delete from position 3 looks at msgdatalist index 2 and removes it only
			// if that item still has the requested status id, so after a refresh that moved items
			// nothing is removed unless the id matches.
			int position = ids[0].intValue() - 1;
			if (flag && position >= 0) {
				StatusInfo si = msgdatalist.get(position);
				if (null != si) {
					if (ids[1] == si.getStatusid()) {
						msgdatalist.remove(si);
					}
				}
			}
			msgAdapter.notifyDataSetChanged();
		}

	}

	// AsyncTask 异步加载状态列表
	public class getDataTask extends AsyncTask<Void, Void, ArrayList<StatusInfo>> {
		String[] keys;
		String[] values;
		String[] signs;
		String mResult;
		post mPost;
		ArrayList<StatusInfo> mlistTmp;
		StatusInfo mMsgItem;
		private String errorlog = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<StatusInfo> doInBackground(Void... params) {

			// own is always sent as 0; page and pagesize are read from the activity when the task
			// runs.
			keys = new String[] { "own", "page", "pagesize", };
			values = new String[] { "0", page + "", pagesize + "" };
			signs = new String[] { "true", "true", "true" };
			try {
				mPost = new post(keys, values, signs, Config.STATUS_LISTS_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				// mlistTmp stays null on a non-success status or on a request error, which tells
				// onPostExecute to keep the current list and page.
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray data=dataJson.getJSONArray("data");
						mlistTmp = new ArrayList<StatusInfo>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject row = data.getJSONObject(i);
							mMsgItem = new StatusInfo();
							// getInt and getString throw when a key is missing, which ends the
							// loop and lands in the catch below with the network error text.
							mMsgItem.setHasZan(row.getInt("has_zan"));
							mMsgItem.setHasPing(row.getInt("has_ping"));
							mMsgItem.setStatusid(row.getInt("statusid"));
							mMsgItem.setUserid(row.getInt("userid"));
							mMsgItem.setUsername(row.getString("username"));
							mMsgItem.setUserpic(row.getString("userpic"));
							mMsgItem.setReluserid(row.getInt("reluserid"));
							mMsgItem.setRelusername(row.getString("relusername"));
							mMsgItem.setReluserpic(row.getString("reluserpic"));
							mMsgItem.setContent(row.getString("content"));
							mMsgItem.setPic(row.getString("pic"));
							mMsgItem.setThumbnailpic(row.getString("thumbnailpic"));
							mMsgItem.setZan_count(row.getInt("zan_count"));
							mMsgItem.setPing_count(row.getInt("ping_count"));
							mMsgItem.setAdd_time(row.getString("add_time"));
							mMsgItem.setTag(row.getString("tag"));
							mlistTmp.add(mMsgItem);
						}
					} else {
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(StatusInfoListActivity.class.getName(),
							"return status null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return mlistTmp;
		}

		@Override
		protected void onPostExecute(ArrayList<StatusInfo> mlistTmp) {
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(StatusInfoListActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			}
			// A first-page reply replaces the whole list and shows the empty-state text when it
			// has no rows. A failed load keeps the list that is shown.
			if (page == 1 && mlistTmp != null) {
				msgdatalist.clear();
				if (mlistTmp == null || mlistTmp.size() == 0) {
					alert.setVisibility(TextView.VISIBLE);
				} else {
					alert.setVisibility(TextView.GONE);
				}
			}
			if (mlistTmp != null) {
				msgdatalist.addAll(mlistTmp);
				msgAdapter.notifyDataSetChanged();
				// Advances only on a reply that carries a list, even an empty one.
				page++;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			mPullRefreshListView.onRefreshComplete();
			// Reopens refresh gestures for the next load.
			poststatus = true;
		}

	}

	// 处理点赞
	private class zanKaTask extends AsyncTask<Void, Void, Void> {
		private String errorlog = "";
		// This request's own index, item and result, copied when the like is tapped.
		private int itemId = StatusInfoListActivity.this.itemId;
		private StatusInfo msg = StatusInfoListActivity.this.msg;
		/**
		 * Set only when the server reports success; onPostExecute then flips the local like state.
		 */
		private boolean dozan;

		@Override
		protected Void doInBackground(Void... arg0) {
			dozan = false;
			try {
				String[] keys = { "statusid", "statususerid" };
				String[] values = { msg.getStatusid() + "", msg.getUserid() + "" };
				String[] signs = { "true", "true" };
				post mPost;
				// The current like flag picks the endpoint: 1 sends a cancel, any other value a
				// like.
				if (msg.getHasZan()==1) {
					mPost = new post(keys, values, signs,
							Config.STATUS_ZAN_CANCEL_URL);
				} else {
					mPost = new post(keys, values, signs, Config.STATUS_ZAN_URL);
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
			} catch (ParseException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dozan) {
				// Removing and reinserting at itemId keeps the item in its slot while its fields
				// change. Example: zan_count 5 with has_zan 0 becomes 6 with has_zan 1; a second
				// successful tap brings it back to 5 and 0.
				msgdatalist.remove(msg);
				int zshu = msg.getZan_count();
				if (msg.getHasZan()==1) {
					zshu -= 1;
					msg.setHasZan(0);
					msg.setZan_count(zshu);
				} else {
					zshu += 1;
					msg.setHasZan(1);
					msg.setZan_count(zshu);
				}
				msgdatalist.add(itemId, msg);
				msgAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(StatusInfoListActivity.this,
						"点赞出现问题，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
