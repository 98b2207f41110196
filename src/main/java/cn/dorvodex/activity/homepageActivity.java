/*
 * Shows a paged, pull-to-refresh feed of cards fetched by HTTP POST, with a sliding left menu and
 * a drop-down filter for gender and same-city. The sethomepagelistviewdata task reads the shared
 * pageno together with the static Config.gender and Config.samecity, then fills mdata, which the
 * adapter renders. Pull-down, filter changes and startup reset pageno to 1 so the next result
 * replaces the list, while pull-up appends the next page. Like toggles go through zanKaTask. Edits
 * made on the detail screen come back through the static Kachange fields when onActivityResult
 * runs.
 */
package cn.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.HomePitemAdapter;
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

public class homepageActivity extends SlidingActivity {
	private static String TAG = "homepageActivity";
	private PullToRefreshListView mpulllistView = null;
	private List mdata = new ArrayList();
	private HomePitemAdapter adapter;
	/**
	 * Number of the next page to request, starting at 1. Each non-empty result advances it, so
	 * after pages 1 and 2 have loaded it is 3.
	 */
	private int pageno = 1;
	private int pageSize = 5;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint. It is 0 until the
	 * first press.
	 */
	private long mExitTime;
	private View titlelay;
	PopupWindow pop;
	private View view;
	private ImageView manimg, girlimg, allimg;
	private TextView mantxt, girltxt, alltxt;
	private String mResult = "";
	private post mPost;

	private SlidingMenu menu;
	private LeftMenuActivity leftMenu;
	String[] keys, values, signs;

	private int itemId;
	private Map<String, Object> map;
	private ProgressDialog progressDialog;
	private TextView alert;
	/**
	 * Cleared when a pull starts a load and set again in onPostExecute, so a second pull during a
	 * load is ignored. selectPop does not check it.
	 */
	private boolean poststatus = true;

	/**
	 * Value of the response's "extend" field, captured on a page-1 load before the marker row has
	 * been added. extendflg stays true once set, so each activity instance adds the marker row at
	 * most once.
	 */
	String extend0 = "";
	private boolean extendflg = false;
	private static final int EDIT_KA_FLG = 100;
	/**
	 * Welcome variant taken from the "status" extra. The value -1 means no welcome prompt.
	 */
	private int fristpop = -1;
	String knowtext = "";
	private boolean fristFlg = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		Kachange.kaposition = -1;
		fristpop = -1;
		if (getIntent().getStringExtra("status") != null) {
			// The extra must parse as an integer, or Integer.valueOf throws here.
			fristpop = Integer.valueOf(getIntent().getStringExtra("status"));
		}
		if (fristpop != -1) {
			fristPopWindow();
		}
		alert = (TextView) findViewById(R.id.alert);
		// 左侧栏
		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		// The menu helper gets the sliding menu so its own handlers can work with it. menuClick
		// forwards clicks to it.
		leftMenu = new LeftMenuActivity(homepageActivity.this, 1, menu);
		leftMenu.initMenu();

		mpulllistView = (PullToRefreshListView) findViewById(R.id.homepage_listview);
		mpulllistView.setMode(PullToRefreshBase.Mode.BOTH);
		mpulllistView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mpulllistView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mpulllistView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));

		View addmeika = this.findViewById(R.id.iconright);
		addmeika.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(homepageActivity.this, CreateMakarActivity.class);
				homepageActivity.this.startActivity(intent);
				// Finishing here means the home screen is rebuilt, with a fresh first-page load,
				// when the user returns to it.
				homepageActivity.this.finish();
			}
		});
		setPopWindow();
		mpulllistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A header pull reloads from page 1, which makes onPostExecute clear mdata. A
				// footer pull keeps pageno, so it fetches the next page.
				if (mpulllistView.isHeaderShown() && poststatus) {
					poststatus = false;
					pageno = 1;
					new sethomepagelistviewdata().execute();
				} else if (mpulllistView.isFooterShown() && poststatus) {
					poststatus = false;
					new sethomepagelistviewdata().execute();
				}
			}
		});
		// 设置adapter
		adapter = new HomePitemAdapter(homepageActivity.this, mdata, mpulllistView);
		mpulllistView.setAdapter(adapter);

		// item点击响应
		mpulllistView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				ListView listView = (ListView) arg0;
				Map<String, Object> item = (HashMap<String, Object>) listView.getItemAtPosition(arg2);

				// The extend marker row carries only "extendflg" and "extend", with no "kaid", so
				// taps on it are ignored.
				if (item.get("extendflg") != null && "1".equals(item.get("extendflg").toString())) {
				} else {
					Intent intent = new Intent(homepageActivity.this, KagetDetailActivity.class);
					intent.putExtra("kaid", item.get("kaid").toString());
					intent.putExtra("kauserid", item.get("kauserid").toString());
					intent.putExtra("backflg", "0");
					// The list position is one more than the index into mdata, so one is
					// subtracted. onActivityResult uses that index to patch or remove the row.
					Kachange.kaposition = arg2 - 1;
					homepageActivity.this.startActivityForResult(intent, EDIT_KA_FLG);
				}
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();
		new sethomepagelistviewdata().execute();
	}

	/**
	 * Runs on a worker thread to fetch one page for the current pageno and filters, and returns
	 * the parsed rows. On the UI thread it then merges them into mdata and resets the loading
	 * state.
	 */
	private class sethomepagelistviewdata extends AsyncTask<Void, Void, List> {
		private String errorlog = "";

		@Override
		protected List doInBackground(Void... params) {
			List list = new ArrayList();
			try {
				keys = new String[] { "own", "page", "pagesize", "gender", "samecity" };
				// own is fixed at "2". The filter values are read from static Config fields, so a
				// filter changed elsewhere applies to the next load.
				values = new String[] { "2", pageno + "", pageSize + "", Config.gender + "", Config.samecity + "" };
				signs = new String[] { "true", "true", "true", "true", "true" };
				mPost = new post(keys, values, signs, Config.KA_LIST_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();

				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray data = dataJson.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject object = data.getJSONObject(i);
							// Renames each server field to the key the adapter reads, for example
							// "pic" to "meikapic" and "zan_count" to "zanshu".
							Map map = new HashMap(12);
							map.put("kaid", object.getString("kaid"));
							map.put("kauserid", object.getString("kauserid"));
							map.put("meikapic", object.getString("pic"));
							map.put("piccontent", object.getString("content"));
							map.put("placed1", object.getString("addr_level1_name"));
							map.put("placed2", object.getString("addr_level2_name"));
							map.put("has_zan", object.getString("has_zan"));
							map.put("zanshu", object.getString("zan_count"));
							map.put("pinglunshu", object.getString("ping_count"));
							map.put("photo", object.getString("userpic"));
							map.put("name", object.getString("username"));
							map.put("relfriends", object.getString("tag"));
							list.add(map);
						}
						if (!extendflg && pageno == 1) {
							extend0 = dataJson.getString("extend");
						}
					} else {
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
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(homepageActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			}

			// The empty-state view is shown only when page 1 comes back empty. An empty later page
			// just means the end of the feed.
			if ((list == null || list.size() == 0) && pageno == 1) {
				alert.setVisibility(View.VISIBLE);
			}
			if (pageno == 1) {
				mdata.clear();
			}
			if (list != null && list.size() > 0) {
				if (!extendflg) {
					// The marker row is appended after the first non-empty batch, so it sits at
					// the end of the first page.
					Map item = new HashMap(2);
					item.put("extendflg", 1);
					item.put("extend", extend0);
					list.add(item);
				}
				alert.setVisibility(View.GONE);
				mdata.addAll(list);
				if (!extendflg)
					extendflg = true;
				// pageno advances only when rows arrived. An empty footer load keeps it, so the
				// same page is tried again next time.
				pageno = pageno + 1;
				adapter.notifyDataSetChanged();
			} else {
				// Even an empty result gets the marker row, as long as a non-empty extend value
				// was captured. list is never null here, because doInBackground always returns a
				// new ArrayList.
				if (!extendflg && !"".equals(extend0)) {
					Map item = new HashMap(2);
					item.put("extendflg", 1);
					item.put("extend", extend0);
					list.add(item);
					mdata.addAll(list);
					extendflg = true;
				}
				adapter.notifyDataSetChanged();
				if (pageno > 1) {
					Toast.makeText(homepageActivity.this, "已经没有美卡了哦", Toast.LENGTH_SHORT).show();
				}
			}

			mpulllistView.onRefreshComplete();
			poststatus = true;
			// Nulling the dialog after dismissing it keeps later loads from dismissing it again.
			// Each filter change creates a fresh one.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

	}

	/**
	 * Waits for the title icon to be laid out, then opens the welcome alert with the text for
	 * fristpop 1 or 2. Other values leave knowtext empty.
	 */
	private void fristPopWindow() {
		final ImageView selectIcon = (ImageView) findViewById(R.id.ieselectmeika);
		if (fristpop == 1) {
			knowtext = getString(R.string.label_welcom_bachelordom_info);
		} else if (fristpop == 2) {
			knowtext = getString(R.string.label_welcom_nobachelordom_info);
		}

		final Handler mHandler = new Handler();
		Runnable showPopWindowRunnable = new Runnable() {
			@Override
			public void run() {
				// Checks the view's size every 5 ms until it is non-zero, which means layout has
				// happened. fristFlg makes sure the alert starts only once.
				if (selectIcon != null && selectIcon.getWidth() > 0 && selectIcon.getHeight() > 0) {
					if(fristFlg == true){
						Intent intent = new Intent(homepageActivity.this, AlertActivity.class);
						intent.putExtra("title", "欢迎来到美约");
						intent.putExtra("msg",knowtext);
						intent.putExtra("ok", "我知道了");
						startActivity(intent);
						fristFlg = false;
					}
					mHandler.removeCallbacks(this);
				} else {
					mHandler.postDelayed(this, 5);
				}
			}
		};
		mHandler.post(showPopWindowRunnable);
	}

	private void setPopWindow() {
		final View select = this.findViewById(R.id.titlelay);
		view = LayoutInflater.from(this).inflate(R.layout.homepage_pop, null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// With a background drawable set, the popup can be dismissed by a tap outside it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		manimg = (ImageView) view.findViewById(R.id.selectmanimg);
		girlimg = (ImageView) view.findViewById(R.id.selectgirlimg);
		allimg = (ImageView) view.findViewById(R.id.selectallimg);
		mantxt = (TextView) view.findViewById(R.id.selectmantxt);
		girltxt = (TextView) view.findViewById(R.id.selectgirltxt);
		alltxt = (TextView) view.findViewById(R.id.selectalltxt);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlights are refreshed each time the popup opens, so they match Config
				// after any earlier change.
				pop.showAsDropDown(select);
				selectpopset();
			}
		});
	}

	/**
	 * Each option writes the matching Config value (1, 2 or 0 for gender, or samecity from the
	 * checkbox). It then clears the list, resets to page 1, shows a dialog, reloads and closes the
	 * popup.
	 */
	public void selectPop(View v) {
		switch (v.getId()) {
		case R.id.selectman:
			Config.gender = 1;
			pageno = 1;
			selectpopset();
			mdata.clear();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中...");
			progressDialog.show();
			new sethomepagelistviewdata().execute();
			pop.dismiss();

			break;
		case R.id.selectgirl:
			Config.gender = 2;
			pageno = 1;
			selectpopset();
			mdata.clear();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中...");
			progressDialog.show();
			new sethomepagelistviewdata().execute();
			pop.dismiss();
			break;
		case R.id.selectall:
			Config.gender = 0;
			pageno = 1;
			selectpopset();
			mdata.clear();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中...");
			progressDialog.show();
			new sethomepagelistviewdata().execute();
			pop.dismiss();
			break;
		case R.id.selectcity:
			// samecity is read from the checkbox's state after the click, so 1 means checked and 0
			// means unchecked.
			CheckBox cb = (CheckBox) view.findViewById(R.id.selectcity);
			if (cb.isChecked()) {
				Config.samecity = 1;
			} else {
				Config.samecity = 0;
			}

			pageno = 1;
			mdata.clear();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中...");
			progressDialog.show();
			new sethomepagelistviewdata().execute();
			pop.dismiss();
			break;
		}
	}

	/**
	 * The selected gender option gets the "_down" drawable with grey text, and the others stay
	 * white. The checkbox is also synced to Config.samecity.
	 */
	private void selectpopset() {
		if (Config.gender == 0) {
			allimg.setImageResource(R.drawable.select_down);
			alltxt.setTextColor(Color.parseColor("#969696"));
		} else {
			allimg.setImageResource(R.drawable.select);
			alltxt.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (Config.gender == 1) {
			manimg.setImageResource(R.drawable.selectman_down);
			mantxt.setTextColor(Color.parseColor("#969696"));
		} else {
			manimg.setImageResource(R.drawable.selectman);
			mantxt.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (Config.gender == 2) {
			girlimg.setImageResource(R.drawable.selectgirl_down);
			girltxt.setTextColor(Color.parseColor("#969696"));
		} else {
			girlimg.setImageResource(R.drawable.selectgirl);
			girltxt.setTextColor(Color.parseColor("#FFFFFF"));
		}
		CheckBox cb = (CheckBox) view.findViewById(R.id.selectcity);
		if (Config.samecity == 1) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

	}

	/**
	 * The index and row are stored in fields first, because the zanKaTask field initializers read
	 * them when the task is constructed.
	 */
	public void homeZanKa(int itemId, Map<String, Object> map) {
		this.itemId = itemId;
		this.map = map;
		new zanKaTask().execute();
	}

	private class zanKaTask extends AsyncTask<Void, Void, Void> {
		private String errorlog = "";
		// This request's own row, index and result, copied when the like is tapped, so a tap on
		// another card before this one finishes changes none of them.
		private int itemId = homepageActivity.this.itemId;
		private Map<String, Object> map = homepageActivity.this.map;
		private boolean dozan;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] keys = new String[] { "kaid", "kauserid" };
				String[] values = new String[] { map.get("kaid").toString(), map.get("kauserid").toString() };
				String[] signs = new String[] { "true", "true" };
				// A row already liked ("1") is sent to the cancel URL, and any other row to the
				// like URL.
				if (map.get("has_zan").toString().equals("1")) {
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
						// Only a success status sets dozan. A failed status or an exception both
						// lead to the generic failure toast.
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
			if(dozan){
				// The row is removed by equality and then re-inserted at itemId after its values
				// are updated. For example, zanshu "7" with has_zan "0" becomes "8" with has_zan
				// "1".
				mdata.remove(map);
				int zshu = Integer.parseInt(map.get("zanshu").toString());
				if (map.get("has_zan").toString().equals("1")) {
					zshu = zshu - 1;
					map.put("has_zan", "0");
					map.put("zanshu", zshu + "");
				} else {
					zshu = zshu + 1;
					map.put("has_zan", "1");
					map.put("zanshu", zshu + "");
				}
				mdata.add(itemId, map);
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(homepageActivity.this, "点赞出现问题，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}

	protected void onDestroy() {
		super.onDestroy();
		// The popup and any open dialog are dismissed here so their windows are not left attached
		// to a destroyed activity.
		pop.dismiss();
		if (progressDialog != null)
			progressDialog.dismiss();
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The app exits only on a second back press within 2000 ms. A press at 10000 ms shows
			// the hint; a second at 11500 ms (1500 ms later) finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(homepageActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == EDIT_KA_FLG) {
			if (Kachange.kaposition != -1) {
				// Kachange is shared static state set by the detail screen. mdel == 1 means the
				// card was removed there.
				if (Kachange.mdel == 1) {
					mdata.remove(Kachange.kaposition);
				} else {
					Map<String, Object> map = (Map<String, Object>) mdata.get(Kachange.kaposition);
					// The row is taken out and put back at the same index, so its position stays
					// the same while its fields change.
					mdata.remove(Kachange.kaposition);

					// The picture is replaced only when the detail screen reported a non-empty one
					// that is different.
					if (Kachange.mpic != null && !"".equals(Kachange.mpic) && !map.get("meikapic").equals(Kachange.mpic)) {
						map.put("meikapic", Kachange.mpic);
					}

					map.put("has_zan", Kachange.mhaszan);
					map.put("zanshu", Kachange.mzanshu);
					map.put("pinglunshu", Kachange.mpingshu);
					map.put("placed1", Kachange.mplaced1);
					map.put("placed2", Kachange.mplaced2);
					map.put("piccontent", Kachange.mdesc);

					mdata.add(Kachange.kaposition, map);
				}
				// Resetting the index stops a later result from patching this row again.
				Kachange.kaposition = -1;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Public so code outside this class can drop a row by its index into mdata.
	 */
	public void homeknow(int itemId){
		mdata.remove(itemId);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// These analytics and push session hooks are paired with the calls in onPause.
		MobclickAgent.onResume(this); // 友盟统计
		XGPushManager.onActivityStarted(this); //信鸽
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟统计
		XGPushManager.onActivityStoped(this); //信鸽
	}

}
