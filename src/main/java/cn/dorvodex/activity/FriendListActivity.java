/*
 * Shows the signed-in user's friends in a list that loads more pages when pulled up, with a left
 * sliding menu, and lets a long press delete a friend or block or unblock them. getFriendTask
 * posts type, page and pagesize, turns the JSON reply into Friend objects, and appends them to
 * friendList on the UI thread. A long press goes through dealFriend. It then goes to delFriend, or
 * to blackFriend, which asks for confirmation only when blocking. Confirmations come back in
 * onActivityResult, which starts delFriendTask or blackFriendTask. The fields fuserId, item and
 * blackstatus are set before a task starts and are read by that task, and poststatus keeps a
 * second page load from starting while one is running.
 */
package cn.dorvodex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dorvodex.adapter.FriendAdapter;
import cn.dorvodex.bean.Friend;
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

public class FriendListActivity extends SlidingActivity {

	/**
	 * Reassigned by every task before its request, so it holds whichever request ran last.
	 */
	private post mPost;
	private PullToRefreshListView mPullRefreshListView;

	private FriendAdapter fAdapter;
	private List<Friend> friendList;
	
	private SlidingMenu menu;
	private ProgressDialog progressDialog;
	private LeftMenuActivity leftMenu;
	private static ImageView newfriendred;
	private String TAG = "FriendListActivity";
	/**
	 * Next page number to request, starting at 1; onPostExecute of getFriendTask advances it only
	 * when rows came back.
	 */
	private int page = 1;
	private int pagesize = 20;
	/**
	 * Target of the next delete or block task: the friend's user id, their index in friendList and
	 * the block status to send; set in blackFriend or onActivityResult just before the task
	 * starts.
	 */
	private int fuserId = 0;
	private int item = 0;
	private int blackstatus = 0;
	private long mExitTime;

	/**
	 * True while no page load is running; the pull-up handler sets it false before starting one,
	 * and getFriendTask sets it true again when done.
	 */
	private boolean poststatus = true;
	
	/**
	 * Sent as the "type" request parameter on every page load; nothing here changes it.
	 */
	private int type = 1;
	boolean newfred = false;
	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		
		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);

		leftMenu = new LeftMenuActivity(FriendListActivity.this, 3, menu);
		leftMenu.initMenu();
		
		friendList = new ArrayList<Friend>();

		// listview
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.friendlist);


		// Pulling up only, so a refresh always means loading the next page at the bottom rather
		// than reloading from the top.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Starts a load only for a pull at the footer with none running; a pull
						// that is refused is still ended by the running task's onRefreshComplete.
						if (mPullRefreshListView.isFooterShown()) {
							if (poststatus) {
								poststatus = false;
								new getFriendTask().execute();
							}
						}

					}
				});
		
		// Inflated with no parent and added as a list header; the new-friend badge is looked up
		// inside it.
		View v = LayoutInflater.from(this).inflate(R.layout.friend_merge, null);
		mPullRefreshListView.getRefreshableView().addHeaderView(v);

		// Static, so setNewFriendRed works from anywhere, but only after an instance has run
		// onCreate and filled it in.
		newfriendred = (ImageView)mPullRefreshListView.findViewById(R.id.newfriendred);
		
		fAdapter = new FriendAdapter(FriendListActivity.this, friendList,
				mPullRefreshListView);
		mPullRefreshListView.setAdapter(fAdapter);
		
		setLongClickListener();
		setClickListener();

		progressDialog = new ProgressDialog(FriendListActivity.this);
		progressDialog.setMessage("努力加载中...");
		// Dismissed and set to null when the first page load finishes, so later loads show no
		// dialog.
		progressDialog.show();
		
		leftMenu.setNewFriendRed(newfriendred);
		new getFriendTask().execute();
		
		//朋友菜单
		View friendAdd = findViewById(R.id.iconright);
		friendAdd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FriendListActivity.this, FriendMenuActivity.class);
				startActivity(intent);
				// Finishing here means the way back is FriendMenuActivity, which starts a fresh
				// instance of this screen that loads again from page 1.
				finish();
			}
		});
	}
	
	/**
	 * True shows the badge, false hides it with GONE so it takes no room in the header.
	 */
	public static void setNewFriendRed(boolean flag) {
		if (flag) {
			newfriendred.setVisibility(View.VISIBLE);
		}
		else {
			newfriendred.setVisibility(View.GONE);
		}
	}
	/**
	 * 长按
	 */
	private void setLongClickListener() {
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view, 
							int position, 
							long id) {
						// List positions count two header rows ahead of the first friend, one of
						// them the friend_merge view, so the index is position - 2. The header
						// rows and users with id 0 or 1 get no menu.
						if (position >= 2 && friendList.get(position - 2).getUserId() > 1) {
							dealFriend(position);
						}
						return true;
					}
				});
	}
	/**
	 * 点击
	 */
	private void setClickListener() {
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The two header rows have no friend behind them.
						if (position < 2) {
							return;
						}
						Intent intent = new Intent(FriendListActivity.this, ChatActivity.class);
						Friend friend = friendList.get(position - 2);
						intent.putExtra("userId", String.valueOf(friend.getUserId()));
						intent.putExtra("username", friend.getUserName());
						intent.putExtra("userpic", friend.getPic());
						intent.putExtra("pic", "");
						startActivity(intent);
					}
				});
	}
	/**
	 * 朋友菜单
	 * @param position
	 */
	private void dealFriend(final int position) {
		String[] items;
        // Index is position - 2 because of the two header rows. A black value of 0 picks
        // friendItem1, any other value picks friendItem2.
        int black = friendList.get(position - 2).getBlack();
        if (black == 0) {
        	items = getResources().getStringArray(R.array.friendItem1);
        }
        else {
        	items = getResources().getStringArray(R.array.friendItem2);
        }

		new AlertDialog.Builder(FriendListActivity.this)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Whichever array is shown, choice 0 deletes and choice 1 blocks or
						// unblocks; any other choice does nothing. Both calls pass the friendList
						// index, not the list position.
						switch (which) {
						case 0:
							delFriend(position - 2);
							break;
						case 1:
							blackFriend(position - 2);
							break;
						}

					}
				}).show();
	}
	/**
	 * 删除朋友提示
	 * @param position
	 */
	private void delFriend(int position) {
		Intent intent = new Intent(this, AlertActivity.class);
		intent.putExtra("title", "提示");
		intent.putExtra("msg", "确定要删除您的好友吗?");
		intent.putExtra("ok", "确定");
		intent.putExtra("cancel", true);
		// The dialog is a separate activity, so the index travels in the intent and is read back
		// from the result extras in onActivityResult.
		intent.putExtra("position", position);
		startActivityForResult(intent, 99);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// 99 answers the delete prompt and 98 the block prompt; other codes and any result other
		// than RESULT_OK are ignored.
		switch (requestCode) {
		case 99:
			if (RESULT_OK == resultCode) {
				int position = data.getExtras().getInt("position");
				fuserId = friendList.get(position).getUserId();
				// delFriendTask removes the row at item once the server accepts, so item must
				// still point at the same friend then.
				item = position;
				new delFriendTask().execute();
			}
			break;
		case 98:
			if (RESULT_OK == resultCode) {
				// fuserId, item and blackstatus were already set by blackFriend before it opened
				// the prompt.
				new blackFriendTask().execute();
			}
			break;
		}

	}
	/**
	 * 屏蔽或取消屏蔽朋友
	 * @param position
	 */
	private void blackFriend(final int position) {
		fuserId = friendList.get(position).getUserId();
		item = position;
		int black = friendList.get(position).getBlack();
		String title = "";
		String msg = "";
		// Blocking (black 0) sends status 1 after confirmation; otherwise the request to unblock
		// goes out at once with status 0. For example, a friend with black 1 gets blackstatus 0,
		// and the task posts status "0".
		if (black == 0) {
			blackstatus = 1;
			title = "提示";
			msg = "确定要屏蔽您的好友吗？";
		} else {
			blackstatus = 0;
		}
		if (blackstatus == 1) {
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("msg", msg);
			intent.putExtra("ok", "确定");
			intent.putExtra("cancel", true);
			intent.putExtra("position", position);
			startActivityForResult(intent, 98);
		}else {
			new blackFriendTask().execute();
		}
	}

	public void toggleMenu(View view) {
		menu.toggle();// 动态判断自动关闭或开启SlidingMenu
	}
	
	public void menuClick(View v) {
		// Handled by the shared left menu built in onCreate.
		leftMenu.menuClick(v);
	}
	/**
	 * Each choice opens its screen and finishes this one.
	 */
	public void setMenuClick(View v) {
		switch (v.getId()) {
		case R.id.openNewFriend://新朋友
			Intent intent1 = new Intent(this, FriendNewListActivity.class);
			startActivity(intent1);
			finish();
			break;
		case R.id.openFriends://朋友圈
			Intent intent2 = new Intent(this, FriendOfFriendActivity.class);
			startActivity(intent2);
			finish();
			break;

		}
	}
	
	
	
	/**
	 * 删除朋友
	 * 
	 */
	private class delFriendTask extends AsyncTask<Void, Void, Void> {

		private String errorlog = "";

		@Override
		protected Void doInBackground(Void... params) {

			try {

				String[] keys = { "fuserid" };
				String[] values = { String.valueOf(fuserId) };
				String[] signs = { "true" };

				mPost = new post(keys, values, signs,
						Config.SNS_FRIEND_DEL_URL);
				mPost.doPostUrl();

				String mResult = mPost.doPost();

				JSONObject dataJson = new JSONObject(mResult);

				// getString throws if "status" is missing; that lands in the general catch and
				// shows the no-network message, as do network and JSON failures.
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						// The row is removed in onPostExecute, on the UI thread.
					} else {// error
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}

			} catch (ParseException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A non-empty errorlog means failure: show it and leave the list alone. Otherwise
			// remove the row at the friendList index in item.
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(FriendListActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FriendListActivity.this, "已删除",
						Toast.LENGTH_SHORT).show();
				friendList.remove(item);
				fAdapter.notifyDataSetChanged();

			}
		}
	}
	/**
	 * 朋友屏蔽操作
	 * 
	 */
	private class blackFriendTask extends AsyncTask<Void, Void, Void> {

		private String errorlog = "";

		@Override
		protected Void doInBackground(Void... params) {

			try {

				String[] keys = { "fuserid", "status" };
				String[] values = { String.valueOf(fuserId), String.valueOf(blackstatus) };
				String[] signs = { "true", "true" };

				mPost = new post(keys, values, signs,
						Config.SNS_FRIEND_BLACK_URL);
				mPost.doPostUrl();

				String mResult = mPost.doPost();

				JSONObject dataJson = new JSONObject(mResult);

				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						// The row is updated in onPostExecute, on the UI thread.
					} else {// error
						errorlog = Utils.getStatusStr(status);
					}
				} else {
					Log.d(TAG, "return status null");
				}

			} catch (ParseException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(FriendListActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			} else {
				// Updates the flag on the same object and puts it back at the same index, so the
				// list order is unchanged.
				Friend frd = friendList.get(item);
				frd.setBlack(blackstatus);
				friendList.remove(item);
				friendList.add(item, frd);
				if (blackstatus == 1) {
					Toast.makeText(FriendListActivity.this, "已屏蔽",
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(FriendListActivity.this, "已取消屏蔽",
							Toast.LENGTH_SHORT).show();
				}
				fAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * 获取好友数据
	 * 
	 */
	private class getFriendTask extends
			AsyncTask<Void, Void, List<Friend>> {

		private String errorlog = "";

		@Override
		protected List<Friend> doInBackground(Void... params) {
			
			// Returned even when an error occurs, so rows parsed before an exception are still
			// appended.
			List<Friend> list = new ArrayList<Friend>();
			try {
				
				String[] keys = { "type", "page", "pagesize" };
				String[] values = { String.valueOf(type),
						String.valueOf(page), String.valueOf(pagesize) };
				String[] signs = { "true", "true", "true" };

				mPost = new post(keys, values, signs,
						Config.SNS_FRIEND_LISTS_URL);
				mPost.doPostUrl();

				String mResult = mPost.doPost();

				JSONObject dataJson = new JSONObject(mResult);

				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONArray data = dataJson.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject fo = data.getJSONObject(i);
							if (fo != null) {
								Friend friend = new Friend();
								// userid and black arrive as strings and are parsed to int; a
								// non-numeric value throws and ends the loop through the general
								// catch.
								friend.setUserId(Integer.parseInt(fo
										.getString("userid")));
								friend.setUserName(fo.getString("username"));
								friend.setBlack(Integer.parseInt(fo
										.getString("black")));
								friend.setPic(fo.getString("pic"));
								friend.setReluser(fo.getString("reluser"));
								list.add(friend);
							}
						}
					} else {// error
						errorlog = Utils.getStatusStr(status);
					}
				} else {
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
		protected void onPostExecute(List<Friend> result) {
			super.onPostExecute(result);

			// The error toast does not stop whatever rows were returned from being appended below.
			if (errorlog != null && errorlog.length() > 0) {
				Toast.makeText(FriendListActivity.this, errorlog,
						Toast.LENGTH_SHORT).show();
			}

			// An empty result leaves page unchanged, so the next pull asks for the same page
			// again. For example, page 1 returns 20 rows and page becomes 2; if page 2 returns
			// none, it stays 2.
			if (result != null && result.size() > 0) {
				friendList.addAll(result);
				fAdapter.notifyDataSetChanged();
				page++;
			}

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			// Reopened only after the refresh view is reset, so the next pull can load again.
			poststatus = true;
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics and push session hooks, each paired with its counterpart in onPause.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode==event.KEYCODE_BACK) {
			// Two back presses within 2000 ms finish the screen. mExitTime starts at 0, so the
			// first press always shows the toast. For example, a press at t sets mExitTime to t; a
			// second press at t+1500 finishes, while one at t+2500 shows the toast again.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			} else {
				finish();
			}

			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	} 
}
