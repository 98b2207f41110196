/*
 * Drives the login, registration and alert screens through Robolectric against the test server
 * reached through the AppTestBase helpers. The checks read toasts, the next started intent and the
 * saved login file. The private helpers fill a field, press a screen's commit button and then let
 * queued work settle, and read back the stored login JSON. Each test builds activities in the
 * order a user meets them, passing the intent one screen started into the next. The static Config
 * fields hold the logged-in user between screens, so the tests read and overwrite them directly.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import com.easemob.chat.EMChatManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static cn.dorvodex.activity.SplashWelcomeTest.byText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void commit(Activity a, String label) {
		(a instanceof AuthenticatorActivity ? a.findViewById(R.id.auth_commit) : byText(a.getWindow().getDecorView(), label)).performClick();
		// Settling after the click lets the work started by the press finish before the caller
		// reads toasts or intents.
		settle();
	}

	private static String savedLogin() throws Exception {
		// An empty read means nothing is saved, and the method then returns an empty string
		// instead of parsing.
		String s = new FileService().read(Config.LOGIN_USER_INFO);
		// The status is joined directly to the data object's JSON text. Callers can then test
		// startsWith(Config.SUCCESS) and look for a quoted username field in one string.
		return s.isEmpty() ? "" : new JSONObject(s).getString("status") + new JSONObject(s).getJSONObject("data");
	}

	@Test
	public void loginRefusesBlankAndWrongPasswordThenSavesAndRestarts() throws Exception {
		int id = register("13911000101", "老用户");
		// Login state is reset after registering, so the saved login checked below comes from the
		// screen.
		resetLogin();
		AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent().putExtra("mode", 1)).setup().get();
		// Empty fields are reported in order, mobile first and then password, so each press names
		// only the first missing one.
		commit(auth, "登录");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(auth, R.id.auth_mobile, "13911000101");
		commit(auth, "登录");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(auth, R.id.auth_password, "wrong");
		commit(auth, "登录");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password only toasts and starts no screen.
		assertNull(next(auth));

		type(auth, R.id.auth_password, "pw13911000101");
		commit(auth, "登录");
		// A good login starts the home screen, writes the login file and fills Config and the chat
		// manager's current user, which is the user id as text.
		assertEquals(homepageActivity.class.getName(), next(auth).getComponent().getClassName());
		assertTrue(savedLogin().startsWith(Config.SUCCESS));
		assertTrue(savedLogin().contains("\"username\":\"老用户\""));
		assertEquals(id, Config.userid);
		assertEquals("老用户", Config.username);
		assertEquals(id + "", EMChatManager.getInstance().getCurrentUser());

		// Clearing the in-memory login lets the next checks show that StartActivity restores all
		// four fields from the saved file.
		Config.userid = 0;
		Config.username = Config.mobile = Config.hxpassword = "";
		long t0 = System.currentTimeMillis();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(id, Config.userid);
		assertEquals("老用户", Config.username);
		assertEquals("13911000101", Config.mobile);
		assertFalse(Config.hxpassword.isEmpty());
		// The sleep ends 3.3 s after t0, which is taken before StartActivity is built. If setup
		// took 1 s, it sleeps 2.3 s, and Math.max keeps it from going negative. The home intent is
		// only expected after this wait.
		Thread.sleep(Math.max(0, t0 + 3300 - System.currentTimeMillis()));
		settle();
		assertEquals(homepageActivity.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void registrationWithSmsCodeAndProfileLandsHomeWithWelcome() throws Exception {
		String mobile = "13911000201";
		AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent().putExtra("mode", 1)).setup().get();
		auth.findViewById(R.id.auth_tab_register).performClick();
		// A seven-digit mobile fails the format check before any code is sent.
		type(auth, R.id.auth_mobile, "1391100");
		type(auth, R.id.auth_password, "secret");
		commit(auth, "下一步");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(auth, R.id.auth_mobile, mobile);
		commit(auth, "下一步");
		Intent it = next(auth);
		assertEquals(VerificationActivity.class.getName(), it.getComponent().getClassName());
		// Passing the check starts VerificationActivity, and the server holds a code for that
		// mobile, read back through codeFor.
		String code = server().codeFor(mobile);
		assertNotNull(code);

		// The register screen's own intent is reused, so the verification screen gets the mobile
		// it shows after the +86 prefix.
		VerificationActivity ver = Robolectric.buildActivity(VerificationActivity.class, it).setup().get();
		assertEquals("(+86)" + mobile, ((TextView) ver.findViewById(R.id.phone_number)).getText().toString());
		View timer = ver.findViewById(R.id.timercount);
		assertTrue(((TextView) timer).getText().toString().startsWith("重新发送验证码"));
		// The resend countdown runs from the moment the screen opens, so the timer is not yet
		// clickable.
		assertFalse(timer.isClickable());
		commit(ver, "提交");
		assertEquals(ver.getString(R.string.toast_input_verification_code), ShadowToast.getTextOfLatestToast());
		// This code is always different from the real one: if the server code is 000000 the test
		// types 111111, otherwise 000000.
		type(ver, R.id.verification_code, code.equals("000000") ? "111111" : "000000");
		commit(ver, "提交");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertNull(next(ver));
		// Advancing the main looper by 60 seconds runs out the countdown. The timer then shows the
		// get-code label again and becomes clickable.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(timer.isClickable());
		assertEquals(ver.getString(R.string.get_verification_code), ((TextView) timer).getText().toString());
		timer.performClick();
		settle();
		assertFalse(timer.isClickable());
		// The old code is evaluated before code is reassigned, so a resend must issue a new code,
		// and the steps below use that new code.
		assertNotEquals(code, code = server().codeFor(mobile));
		type(ver, R.id.verification_code, code);
		commit(ver, "提交");
		it = next(ver);
		assertEquals(CreatInformationActivity.class.getName(), it.getComponent().getClassName());
		// A correct code creates the account, so Config.userid is set before the profile screen
		// opens.
		assertTrue(Config.userid > 0);

		CreatInformationActivity info = Robolectric.buildActivity(CreatInformationActivity.class, it).setup().get();
		commit(info, "完成");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(info, R.id.info_nickname, "新人");
		info.findViewById(R.id.info_single_yes).performClick();
		commit(info, "完成");
		it = next(info);
		assertEquals(homepageActivity.class.getName(), it.getComponent().getClassName());
		// With single-yes chosen, the home intent carries status "1", and the home screen then
		// opens the welcome alert checked below.
		assertEquals("1", it.getStringExtra("status"));
		assertTrue(savedLogin().contains("\"username\":\"新人\""));
		assertEquals("新人", Config.username);
		assertEquals(mobile, Config.mobile);

		homepageActivity home = Robolectric.buildActivity(homepageActivity.class, it).setup().get();
		settle();
		Intent alert = next(home);
		while (alert != null && !alert.getComponent().getClassName().equals(AlertActivity.class.getName())) alert = next(home);
		assertNotNull("welcome alert", alert);
		assertEquals(home.getString(R.string.label_welcom_bachelordom_info), alert.getStringExtra("msg"));

		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertTrue(texts(a.getWindow().getDecorView()).contains(alert.getStringExtra("msg")));
		// The welcome alert hides its cancel button, leaving OK as the only way to close it.
		assertEquals(View.GONE, a.findViewById(R.id.alert_cancel).getVisibility());
		a.findViewById(R.id.alert_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void alertHandsBackItsExtrasOnOkAndCancelsOtherwise() {
		Intent in = new Intent().putExtra("title", "删除").putExtra("msg", "确定删除?").putExtra("cancel", true).putExtra("position", 3);
		AlertActivity ok = Robolectric.buildActivity(AlertActivity.class, in).setup().get();
		// With the cancel extra set, the window shows title, message, cancel and OK, each followed
		// by a bar.
		assertEquals("删除|确定删除?|取消|确定|", texts(ok.getWindow().getDecorView()));
		ok.findViewById(R.id.alert_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		// OK returns the caller's extras, here position 3, so a list can tell which row the dialog
		// was about.
		assertEquals(3, shadowOf(ok).getResultIntent().getIntExtra("position", -1));

		AlertActivity no = Robolectric.buildActivity(AlertActivity.class, in).setup().get();
		no.findViewById(R.id.alert_cancel).performClick();
		assertTrue(no.isFinishing());
		// Both the cancel button and back finish with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
		AlertActivity back = Robolectric.buildActivity(AlertActivity.class, in).setup().get();
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}
}
