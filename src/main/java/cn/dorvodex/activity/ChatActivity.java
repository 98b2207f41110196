/*
 * Shows the conversation with one user held by the chat SDK and sends plain text messages to that
 * user. refresh copies every message of the conversation into messages, the list the adapter
 * wraps, marks them read and scrolls to the last one. It runs on every onResume and after each
 * send. When the screen opens, it records the name and avatar of both the peer and the logged-in
 * user in the CHAT_USERS file.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 与一个用户的私信会话。extras: userId, username, userpic, pic(所聊美卡的图片，可为空)
 */
public class ChatActivity extends Activity implements View.OnClickListener {
	/** 本机保存的聊天对象昵称和头像，私信列表据此显示 */
	public static final String CHAT_USERS = "chat_users";
	private String userId, username, userpic, pic;
	private EMConversation conversation;
	/**
	 * This is the same list the adapter was built on, so refresh changes it in place instead of
	 * replacing it.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private ListView listView;
	private EditText et_sendmessage;
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		userId = getIntent().getStringExtra("userId");
		username = getIntent().getStringExtra("username");
		userpic = getIntent().getStringExtra("userpic");
		pic = getIntent().getStringExtra("pic");
		((TextView) findViewById(R.id.chat_title)).setText(username);
		findViewById(R.id.iconleft).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		listView = (ListView) findViewById(R.id.chat_list);
		ImageView kapic = (ImageView) findViewById(R.id.chat_kapic);
		if (pic != null && pic.length() > 0) {
			kapic.setVisibility(View.VISIBLE);
			AsyncImageLoader.loadImage(kapic, pic);
		}
		// Both sides are saved, keyed by user id, so either one can later be shown by name and
		// avatar.
		saveChatUser(userId, username, userpic);
		saveChatUser(Config.userid + "", Config.username, Config.pic);
		// The conversation is keyed by the peer's id, the same id that outgoing messages use as
		// their receipt.
		conversation = EMChatManager.getInstance().getConversation(userId);
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iconleft:
			finish();
			break;
		case R.id.btn_send:
			String content = et_sendmessage.getText().toString();
			// A message of only spaces is rejected, but a valid message is sent untrimmed.
			if (content.trim().length() == 0) {
				Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
				return;
			}
			// No current chat user means the chat login did not happen or did not succeed.
			if (EMChatManager.getInstance().getCurrentUser() == null) {
				Toast.makeText(this, "发送失败，请重新登录", Toast.LENGTH_SHORT).show();
				return;
			}
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setReceipt(userId);
			message.addBody(new TextMessageBody(content));
			EMChatManager.getInstance().sendMessage(message);
			et_sendmessage.setText("");
			// Reloads the conversation so the message just handed to sendMessage is listed.
			refresh();
			break;
		}
	}

	private void refresh() {
		conversation.markAllMessagesAsRead();
		messages.clear();
		messages.addAll(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
	}

	/** 记下用户的昵称和头像 */
	private void saveChatUser(String id, String name, String photo) {
		FileService fileService = new FileService();
		try {
			String text = fileService.read(CHAT_USERS);
			// A missing or empty file starts a new object; put replaces any earlier entry for the
			// same id, so the latest name and avatar win.
			JSONObject users = text != null && text.length() > 0 ? new JSONObject(text) : new JSONObject();
			JSONObject user = new JSONObject();
			// Null values are stored as empty strings.
			user.put("username", name == null ? "" : name);
			user.put("userpic", photo == null ? "" : photo);
			users.put(id, user);
			// The whole file is rewritten on each call; any read, parse or save error is printed
			// and the entry is dropped.
			fileService.save(CHAT_USERS, users.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate does not call refresh, because onResume always follows it; this also shows
		// messages that arrived while the screen was hidden.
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

	private class ChatAdapter extends ArrayAdapter<EMMessage> {
		ChatAdapter() {
			super(ChatActivity.this, 0, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_item, null);
			EMMessage message = messages.get(position);
			// Any message whose sender is not the peer is drawn as our own, on the right.
			boolean mine = !userId.equals(message.getFrom());
			ImageView left = (ImageView) convertView.findViewById(R.id.chat_left_pic);
			ImageView right = (ImageView) convertView.findViewById(R.id.chat_right_pic);
			TextView content = (TextView) convertView.findViewById(R.id.chat_content);
			TextView time = (TextView) convertView.findViewById(R.id.chat_time);
			left.setVisibility(mine ? View.INVISIBLE : View.VISIBLE);
			right.setVisibility(mine ? View.VISIBLE : View.INVISIBLE);
			content.setGravity(mine ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
			// The body is read as text, the only type this screen sends.
			content.setText(((TextMessageBody) message.getBody()).getMessage());
			// Shows month-day and hour:minute of the message time, for example 03-07 14:05.
			time.setText(DateFormat.format("MM-dd kk:mm", message.getMsgTime()));
			ImageView head = mine ? right : left;
			// The placeholder is set first so a recycled row does not show the previous avatar
			// while the new one loads.
			head.setImageResource(R.drawable.head_pic);
			AsyncImageLoader.loadImage(head, mine ? Config.pic : userpic);
			return convertView;
		}
	}
}
