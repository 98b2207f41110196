/*
 * Shows chat conversations with the newest first. The list is rebuilt on every resume from the
 * chat SDK's conversations and a locally saved JSON of peer names and avatars. A sliding left menu
 * (entry 6) is set up beside the list. Tapping a row opens ChatActivity with the peer id and the
 * looked-up name and avatar. Two back presses within 2 seconds close the screen.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.FileService;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 私信列表：每个会话的对方、最后一条消息和未读数，点击进入聊天。
 */
public class MyMsgActivity extends SlidingActivity {
	private SlidingMenu menu;
	private LeftMenuActivity leftMenu;
	private ListView listView;
	private TextView alert;
	/**
	 * Backing list of the adapter; it is refreshed in place so the adapter keeps the same
	 * reference.
	 */
	private List<EMConversation> convList = new ArrayList<EMConversation>();
	/**
	 * JSON keyed by user id, each value an object read for username and userpic. It starts empty
	 * so getUser works before the first file read.
	 */
	private JSONObject users = new JSONObject();
	private MsgAdapter adapter;
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long mExitTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymsglist);
		alert = (TextView) findViewById(R.id.alert);
		setBehindContentView(R.layout.leftmenu);
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		leftMenu = new LeftMenuActivity(this, 6, menu);
		leftMenu.initMenu();
		listView = (ListView) findViewById(R.id.msglist);
		adapter = new MsgAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String userId = convList.get(position).getUserName();
				Intent intent = new Intent(MyMsgActivity.this, ChatActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("username", getUser(userId, "username"));
				intent.putExtra("userpic", getUser(userId, "userpic"));
				intent.putExtra("pic", "");
				startActivity(intent);
			}
		});
	}

	/**
	 * Called from onResume, so returning from a chat shows new messages and unread counts.
	 */
	private void refresh() {
		try {
			// If reading or parsing fails, or the file is empty, the previous users map stays in
			// use.
			String text = new FileService().read(ChatActivity.CHAT_USERS);
			if (text != null && text.length() > 0)
				users = new JSONObject(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clear and addAll rather than a new list, because MsgAdapter holds this exact list.
		convList.clear();
		convList.addAll(EMChatManager.getInstance().getAllConversations().values());
		Collections.sort(convList, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				// Comparing b before a sorts by last message time, descending; Long.compare avoids
				// the overflow a subtraction cast to int could hit.
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		// The empty-state hint is shown only when there are no conversations.
		alert.setVisibility(convList.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		// Updates the unread count shown in the left menu.
		leftMenu.unReadRefresh();
	}

	/** 本机记下的昵称/头像，昵称缺省为用户id */
	private String getUser(String userId, String key) {
		JSONObject user = users.optJSONObject(userId);
		String value = user == null ? "" : user.optString(key);
		// Example: for an id "u1" with no saved entry, username gives "u1" and userpic gives "".
		return value.length() == 0 && "username".equals(key) ? userId : value;
	}

	public void toggleMenu(View view) {
		menu.toggle();
	}

	public void menuClick(View v) {
		leftMenu.menuClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A press more than 2000 ms after the last toast shows the toast and restarts the
			// window; a press within it finishes. Returning true consumes the key either way.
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

	private class MsgAdapter extends ArrayAdapter<EMConversation> {
		MsgAdapter() {
			super(MyMsgActivity.this, 0, convList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(MyMsgActivity.this).inflate(R.layout.mymsg_item, null);
			ImageView head = (ImageView) convertView.findViewById(R.id.msg_pic);
			TextView name = (TextView) convertView.findViewById(R.id.msg_name);
			TextView content = (TextView) convertView.findViewById(R.id.msg_content);
			TextView time = (TextView) convertView.findViewById(R.id.msg_time);
			TextView unread = (TextView) convertView.findViewById(R.id.msg_unread);
			EMConversation conv = convList.get(position);
			String userId = conv.getUserName();
			EMMessage last = conv.getLastMessage();
			name.setText(getUser(userId, "username"));
			// The last message body is cast to a text body to show its text.
			content.setText(((TextMessageBody) last.getBody()).getMessage());
			// kk is the hour of the day from 1 to 24.
			time.setText(DateFormat.format("MM-dd kk:mm", last.getMsgTime()));
			int count = conv.getUnreadMsgCount();
			unread.setText(count + "");
			// The badge is hidden when there are no unread messages.
			unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			// The default head is set first so a recycled row does not show the previous peer's
			// avatar while the loader fetches the new one.
			head.setImageResource(R.drawable.head_pic);
			AsyncImageLoader.loadImage(head, getUser(userId, "userpic"));
			return convertView;
		}
	}
}
