/*
 * Tests the slide-in left menu on the home and avatar screens. chat logs a user into the chat SDK
 * with a fixed password and ignores every callback. The first test has a second user like the
 * owner's card, ask for friendship and send a chat message, then checks the owner's menu for name,
 * phone, four badges, opening and closing, and the screen each item starts. The second uploads an
 * avatar picked from the image list and follows it into the stored login info and both image
 * views. The third opens home with no login.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static cn.dorvodex.activity.SplashWelcomeTest.byText;
import static cn.dorvodex.activity.SplashWelcomeTest.png;
import static cn.dorvodex.activity.SplashWelcomeTest.size;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LeftMenuTest extends AppTestBase {

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static void chat(int user) {
		// The callbacks are empty, so nothing here waits for or checks the login result.
		EMChatManager.getInstance().login(user + "", "pw", new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int c, String m) {
			}

			public void onProgress(int p, String s) {
			}
		});
	}

	@Test
	public void menuShowsUserAndBadgesAndNavigates() throws Exception {
		int a = register("13911000301", "菜单主人");
		int kaid = HomeFeedTest.ka("我的卡", 2);
		int b = register("13911000302", "来访者");
		// As user b: like a's card, ask a for friendship, then send a a text message. These give
		// the four badges checked on home.
		call(Config.KA_ZAN_URL, "kaid", kaid + "");
		call(Config.SNS_FRIEND_APPLY_URL, "fuserid", a + "", "content", "加个好友");
		chat(b);
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setReceipt(a + "");
		msg.addBody(new TextMessageBody("你好"));
		EMChatManager.getInstance().sendMessage(msg);
		login("13911000301", null);
		chat(a);
		Config.userid = 0;

		homepageActivity home = Robolectric.buildActivity(homepageActivity.class).setup().get();
		settle();
		assertEquals("菜单主人", ((TextView) home.findViewById(R.id.userinfo_name)).getText().toString());
		assertEquals("13911000301", ((TextView) home.findViewById(R.id.userinfo_phone)).getText().toString());
		assertEquals(View.VISIBLE, visibility(home, R.id.myfriendred));
		assertEquals(View.VISIBLE, visibility(home, R.id.mynoticered));
		assertEquals(View.VISIBLE, visibility(home, R.id.menured));
		assertEquals(View.VISIBLE, visibility(home, R.id.mymsgred));

		// The menu is the parent of userinfo. It starts hidden, the "菜单" text opens it, and
		// menuhead closes it without starting a screen.
		View menu = (View) home.findViewById(R.id.userinfo).getParent();
		assertNotEquals(View.VISIBLE, menu.getVisibility());
		byText(home.getWindow().getDecorView(), "菜单").performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		home.findViewById(R.id.menuhead).performClick();
		assertNotEquals(View.VISIBLE, menu.getVisibility());
		assertNull(next(home));

		// ids and screens are paired by index, and each click must start the matching screen. Home
		// is finishing once the loop ends.
		int[] ids = { R.id.userinfo, R.id.statusinfolist, R.id.mymsg, R.id.mynotice, R.id.myfriend, R.id.myka, R.id.myset };
		Class<?>[] screens = { UpdatePhotoActivity.class, StatusInfoListActivity.class, MyMsgActivity.class,
				MyNoticeActivity.class, FriendListActivity.class, MyKaActivity.class, SettingActivity.class };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
		}
		assertTrue(home.isFinishing());
	}

	@Test
	public void newAvatarFromThePickerIsUploadedAndShownInTheMenu() throws Exception {
		register("13911000401", "换头像");
		String before = Config.pic;
		UpdatePhotoActivity photo = Robolectric.buildActivity(UpdatePhotoActivity.class).setup().get();
		settle();
		assertEquals("换头像", ((TextView) photo.findViewById(R.id.userinfo_name)).getText().toString());
		photo.findViewById(R.id.photo_btn).performClick();
		Intent pick = next(photo);
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		assertNotNull(pick.getStringArrayListExtra("dataList"));

		File f = File.createTempFile("avatar", ".png");
		// Writes an 11x3 image so that size alone identifies it on screen.
		Files.write(f.toPath(), png(11, 3));
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("dataList", new ArrayList<String>(Arrays.asList(f.getPath()))));
		// Calls settle up to 40 times until Config.pic changes. The stored login info must then
		// hold the same pic.
		for (int i = 0; i < 40 && Config.pic.equals(before); i++) settle();
		assertNotEquals(before, Config.pic);
		assertEquals(Config.pic, new JSONObject(new FileService().read(Config.LOGIN_USER_INFO)).getJSONObject("data").getString("pic"));
		ImageView menuImg = (ImageView) photo.findViewById(R.id.userinfo_img);
		// Up to 40 more rounds of settle until the menu image is 11x3. The large photo must match
		// as well.
		for (int i = 0; i < 40 && !size(menuImg.getDrawable()).equals("11x3"); i++) settle();
		assertEquals("11x3", size(menuImg.getDrawable()));
		assertEquals("11x3", size(((ImageView) photo.findViewById(R.id.photo_img)).getDrawable()));

		// Here the menu is the grandparent of the menu image. On this screen userinfo closes the
		// menu, and menuhead starts home.
		View menu = (View) menuImg.getParent().getParent();
		byText(photo.getWindow().getDecorView(), "菜单").performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		photo.findViewById(R.id.userinfo).performClick();
		assertNotEquals(View.VISIBLE, menu.getVisibility());
		photo.findViewById(R.id.menuhead).performClick();
		assertEquals(homepageActivity.class.getName(), next(photo).getComponent().getClassName());
	}

	@Test
	public void menuWithoutLoginSendsToWelcome() {
		// Nothing is registered or logged in first, so home shows the timeout toast, starts
		// MainActivity and finishes.
		homepageActivity home = Robolectric.buildActivity(homepageActivity.class).setup().get();
		assertEquals("登录超时，请重新登陆", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
