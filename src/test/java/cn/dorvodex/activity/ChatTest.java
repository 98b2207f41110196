/*
 * Checks a one-to-one chat between two registered users. The sender logs in on the login screen
 * and sends from ChatActivity, and each user's message list is inspected before and after the
 * receiver opens the conversation. loginOnScreen is also used by other tests and asserts that the
 * login reached the home screen.
 */
package cn.dorvodex.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class ChatTest extends AppTestBase {

	/** Logs in on the login screen, as a user does on this device. */
	static void loginOnScreen(String mobile) {
		// The screen is built without the mode extra. Test accounts use "pw" followed by the
		// mobile as their password, the same form the successful login in AccountTest types.
		AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.auth_mobile)).setText(mobile);
		((EditText) auth.findViewById(R.id.auth_password)).setText("pw" + mobile);
		auth.findViewById(R.id.auth_commit).performClick();
		settle();
		assertEquals(homepageActivity.class.getName(), next(auth).getComponent().getClassName());
	}

	@Test
	public void messageReachesOtherUsersListUnreadUntilRead() throws Exception {
		int b = register("13903200002", "乙");
		// b is registered first and a last, and a then logs in on the screen, so a is the sender.
		int a = register("13903200001", "甲");
		loginOnScreen("13903200001");

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", b + "")
				.putExtra("username", "乙").putExtra("userpic", "").putExtra("pic", "")).setup().get();
		ListView messages = (ListView) chat.findViewById(R.id.chat_list);
		EditText box = (EditText) chat.findViewById(R.id.et_sendmessage);
		// A message of only whitespace counts as empty: it toasts and adds no row.
		box.setText("  ");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertEquals(0, messages.getAdapter().getCount());
		box.setText("你好");
		chat.findViewById(R.id.btn_send).performClick();
		settle();
		assertEquals(1, messages.getAdapter().getCount());
		assertTrue(texts(messages).contains("你好"));

		MyMsgActivity mine = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.msglist);
		assertEquals(1, list.getAdapter().getCount());
		// The MM-dd HH:mm time stamp and its bar are removed, so the row compares as peer name and
		// last message whenever the test runs.
		assertEquals("乙|你好|", texts(list.getChildAt(0)).replaceAll("\\d\\d-\\d\\d \\d\\d:\\d\\d\\|", ""));

		loginOnScreen("13903200002");
		assertEquals(b, Config.userid);
		MyMsgActivity theirs = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
		list = (ListView) theirs.findViewById(R.id.msglist);
		assertEquals(1, list.getAdapter().getCount());
		// The receiver's row ends with an unread count of 1, and both the list's red dot and the
		// menu's red dot show.
		assertTrue(texts(list.getChildAt(0)).matches("甲\\|.*你好\\|1\\|"));
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.mymsgred).getVisibility());
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.menured).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = next(theirs);
		assertEquals(a + "", open.getStringExtra("userId"));
		ChatActivity reply = StatusTest.start(open, ChatActivity.class);
		assertTrue(texts(reply.findViewById(R.id.chat_list)).contains("你好"));
		// A new list screen built after the chat was opened shows neither the unread count nor the
		// red dot.
		theirs = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
		settle();
		assertEquals(View.GONE, theirs.findViewById(R.id.msg_unread).getVisibility());
		assertEquals(View.GONE, theirs.findViewById(R.id.mymsgred).getVisibility());
	}
}
