/*
 * Shows a list of notices fetched from Config.SYS_NOTICE_URL on a screen with a sliding left menu,
 * and opens a detail screen for the notice that is tapped. onCreate shows a progress dialog,
 * builds the menu and starts getNoticeTask. That task posts with no parameters, parses the JSON
 * "data" array into Notice objects off the UI thread and hands the list to onPostExecute.
 * onPostExecute replaces noticelist, then either shows the empty-state alert or binds a
 * NoticeAdapter, and dismisses the dialog. Back must be pressed twice within two seconds to finish
 * the screen.
 */
package cn.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.NoticeAdapter;
import cn.dorvodex.bean.Notice;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNoticeActivity extends SlidingActivity {
	private String TAG="MyNoticeActivity";
	private SlidingMenu menu;
	private LeftMenuActivity leftMenu;
	private NoticeAdapter adapter;
	private ListView listView;
	/**
	 * Empty until onPostExecute swaps in the fetched list, which is the same instance given to the
	 * adapter, so click positions index exactly the rows on screen.
	 */
	private List<Notice> noticelist;
	/**
	 * Empty-state message, shown whenever the fetch yields no notices, including after a failed
	 * request.
	 */
	private TextView alert;
	/**
	 * Shown from onCreate until the task completes; it is nulled after dismissal so onDestroy does
	 * not touch it again.
	 */
	private ProgressDialog progressDialog;
	private post mPost;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynoticelist);
		alert = (TextView)findViewById(R.id.alert);
		// The dialog is shown before the request starts and stays up until onPostExecute dismisses
		// it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中...");
		progressDialog.show();
		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);//设置为左侧
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);//设置手指在屏幕上可拖出视图层的模式
		menu.setShadowWidthRes(R.dimen.shadow_width);//设置阴影部分的宽度
		menu.setShadowDrawable(R.drawable.shadow);//设置阴影部分的坠图	
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);	//显示的部分
		menu.setFadeDegree(0.35f);//设置滑动时菜单的渐变程度
		// initMenu runs right after construction, so menuClick calls from the layout find a
		// prepared menu.
		leftMenu = new LeftMenuActivity(this,5,menu);
		leftMenu.initMenu();
		listView = (ListView)findViewById(R.id.noticelist);
		noticelist = new ArrayList<Notice>();
		// The fetch runs asynchronously; onCreate carries on and installs the click listener
		// before any results arrive.
		new getNoticeTask().execute();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position maps directly onto noticelist because the adapter was built on that
            	// same list.
            	Notice notice = noticelist.get(position);
            	if(notice!=null){
            		int type = notice.getType();
            		// Types 1 and 2 send the ids as String extras (for example objid 42 becomes
            		// "42"), while types 3 and 4 send them as ints, so each receiver must read
            		// them with the matching getter; any other type does nothing.
            		switch (type) {
            		case 1:
            			Intent intent1 = new Intent(MyNoticeActivity.this, KagetDetailActivity.class);
            			intent1.putExtra("kaid", notice.getObjid()+"");
            			intent1.putExtra("kauserid",notice.getObjuserid()+"");
            			startActivity(intent1);
            			break;
                    case 2:
                    	Intent intent2 = new Intent(MyNoticeActivity.this, KagetDetailActivity.class);
            			intent2.putExtra("kaid", notice.getObjid()+"");
            			intent2.putExtra("kauserid",notice.getObjuserid()+"");
            			startActivity(intent2);
                    	break;
                    case 3:
                    	Intent intent3 = new Intent(MyNoticeActivity.this, StatusPinglunActivity.class);
                    	intent3.putExtra("statusid", notice.getObjid());
            			intent3.putExtra("statususerid",notice.getObjuserid());
            			startActivity(intent3);
            			break;
                    case 4:
                    	Intent intent4 = new Intent(MyNoticeActivity.this, StatusPinglunActivity.class);
                    	intent4.putExtra("statusid", notice.getObjid());
                    	intent4.putExtra("statususerid",notice.getObjuserid());
                    	startActivity(intent4);
            			break;
                    default:
                    	break;
					}
            	}
            }
        });
	}
	/**
	 * The public (View) signature lets this be named as an onClick handler in a layout.
	 */
	public void toggleMenu(View view){
		menu.toggle();
	}
	/**
	 * Forwards to leftMenu, so it relies on onCreate having built the menu first.
	 */
	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}
	/**
	 * Never returns null: on any failure it returns the notices parsed so far, possibly none, and
	 * leaves a user-facing message in errorlog for onPostExecute.
	 */
	private class getNoticeTask extends AsyncTask<Void, Void, List<Notice>>{
		/**
		 * An empty string means there is nothing to toast; it is set from a non-success status or
		 * to a network-failure text.
		 */
		private String errorlog= "";
		@Override
		protected List<Notice> doInBackground(Void... arg0) {
			List<Notice> list = new ArrayList<Notice>();
			try {
				
				// Empty key, value and encoding arrays mean the notice request carries no
				// parameters.
				String[] mKeys = new String[0];
				String[] mValues = new String[0];
				String[] mEncoded = new String[0];
				mPost = new post(mKeys, mValues, mEncoded, Config.SYS_NOTICE_URL);
				mPost.doPostUrl();
				String mResult = mPost.doPost();
				JSONObject dataJson = new JSONObject(mResult);
				// org.json getString throws if "status" is missing, which lands in the generic
				// catch and is reported as a network failure.
				String status = dataJson.getString("status"); 
				if(status!=null&&status.length()>0){
					if(status.equals(Config.SUCCESS)){
						JSONArray data = dataJson.getJSONArray("data");
						// Numeric fields arrive as strings and go through Integer.parseInt; a
						// non-numeric value throws, ends the loop, and the notices already added
						// are still returned alongside the network-failure message.
						for (int i = 0; i < data.length(); i++) {
							JSONObject fo = data.getJSONObject(i);
							if(fo!=null){
								Notice notice = new Notice();
								notice.setType(Integer.parseInt(fo.getString("type")));
								notice.setUserId(Integer.parseInt(fo.getString("userid")));
								notice.setUserName(fo.getString("username"));
								notice.setUserpic(fo.getString("userpic"));
								notice.setObjid(Integer.parseInt(fo.getString("objid")));
								notice.setObjuserid(Integer.parseInt(fo.getString("objuserid")));
								notice.setObjpic(fo.getString("objpic"));
								notice.setObjcontent(fo.getString("objcontent"));
								notice.setContent(fo.getString("content"));
								notice.setDatetime(fo.getString("datetime"));
								list.add(notice);
							}
						}
					}else{
						// A non-success status is turned into a message by Utils.getStatusStr, and
						// the list stays empty.
						errorlog = Utils.getStatusStr(status);	
					}
				}else{
					Log.d(TAG, "return status null");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<Notice> result) {
			super.onPostExecute(result);
			// The toast is independent of the result, so an error with an empty list shows both
			// the toast and the alert.
			if(errorlog!=null&&errorlog.length()>0)
				Toast.makeText(MyNoticeActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			// Replacing the field here keeps the click handler and the adapter on one list.
			noticelist = result;
			if(result==null||result.size()==0){
				alert.setVisibility(View.VISIBLE);
			}else{
				alert.setVisibility(View.GONE);
				adapter = new NoticeAdapter(MyNoticeActivity.this, noticelist,listView);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			// Nulling after dismiss keeps onDestroy from dismissing a dialog that is already gone.
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
        // Each start call here has a matching stop call in onPause.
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
		// Covers leaving the screen before the task finishes, while the dialog is still showing.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	/**
	 * Time of the last Back press that showed the exit hint; it starts at 0, so the first press
	 * always shows the hint.
	 */
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	          // Example: presses at 10000 and 11500 ms differ by 1500, so the second one finishes;
	          // a second press at 12500 ms differs by 2500 and only shows the hint again.
	          if ((System.currentTimeMillis() - mExitTime) > 2000) {
	              Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	              mExitTime = System.currentTimeMillis();
	          } else {
	             finish();
	          }
	       // Back is consumed on both paths, so the default back handling never runs.
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
