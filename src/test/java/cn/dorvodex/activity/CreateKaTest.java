/*
 * Exercises creating, editing and sharing a card through a form screen and its sub-screens for
 * picture, description, city and sex. Each sub-screen is started by a click on the form and built
 * from that started intent. After it is driven, back hands its result to the form, as
 * onActivityResult would. Submitting starts an upload; uploaded polls for the screen that follows
 * it. The stored card is then read from the server with Config.GET_KA_URL to check each field.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static cn.dorvodex.activity.HomeFeedTest.ka;
import static cn.dorvodex.activity.HomeFeedTest.picture;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreateKaTest extends AppTestBase {

	/** Runs the sub-screen the click started and hands its result back to the form. */
	private static <T extends Activity> T sub(Activity form, int id, Class<T> type) {
		form.findViewById(id).performClick();
		Intent it = next(form);
		// The click must have started exactly the expected class. Building from that intent passes
		// the form's extras on to the sub-screen.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	private static void back(Activity form, Activity sub) {
		assertTrue(sub.isFinishing());
		// The sub-screen's starting intent is passed as the request being answered, together with
		// its result code and data.
		shadowOf(form).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	/** Waits for the upload to finish and returns the screen it started. */
	private static Intent uploaded(Activity a) throws Exception {
		Intent it = null;
		// This polls up to 1000 times, idling the main looper and sleeping 10 ms each round. A
		// background upload therefore gets roughly 10 s to start its next screen; null means it
		// never did.
		for (int i = 0; i < 1000 && (it = next(a)) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return it;
	}

	/** The row the picker marks as chosen (dark text), or -1. */
	private static int dark(ListView l) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Rows are inflated through getView without a convertView, so the check does not
			// depend on layout or scrolling.
			TextView t = (TextView) ((ViewGroup) l.getAdapter().getView(i, null, l)).getChildAt(0);
			if (t.getCurrentTextColor() == Color.parseColor("#323232")) return i;
		}
		return -1;
	}

	@Test
	public void createdCardOpensItsShareScreen() throws Exception {
		register("13902000041", "作者");
		CreateMakarActivity form = Robolectric.buildActivity(CreateMakarActivity.class).setup().get();
		form.findViewById(R.id.iconright).performClick();
		// Submitting without a picture opens an alert asking for one. The description check only
		// comes into play once a picture is set.
		assertEquals("请选择美卡图片", next(form).getStringExtra("msg"));

		form.findViewById(R.id.makar_pic).performClick();
		Intent pick = next(form);
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		String file = picture();
		// The picker's answer is faked as RESULT_OK with a dataList holding one local file path.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("dataList", new ArrayList<String>(Arrays.asList(file))));
		form.findViewById(R.id.iconright).performClick();
		assertEquals("描述的内容不能为空", next(form).getStringExtra("msg"));

		CreateContentActivity content = sub(form, R.id.makar_content, CreateContentActivity.class);
		((EditText) content.findViewById(R.id.createka_desc_txt)).setText("周末去爬山");
		content.findViewById(R.id.kamak_desc_queding).performClick();
		back(form, content);
		CreateCityActivity city = sub(form, R.id.makar_city, CreateCityActivity.class);
		ListView provinces = (ListView) city.findViewById(R.id.kamake_listview01);
		// Province row 4 and then town row 1 are chosen. The stored card below records them as
		// codes 5 and 502, with the names 广东 and 深圳.
		provinces.performItemClick(null, 4, 4);
		ListView towns = (ListView) city.findViewById(R.id.kamake_listview02);
		towns.performItemClick(null, 1, 1);
		back(form, city);
		city = sub(form, R.id.makar_city, CreateCityActivity.class);
		// Reopening the picker from the same form marks the earlier choices, while a new form
		// marks none.
		assertEquals(4, dark((ListView) city.findViewById(R.id.kamake_listview01)));
		assertEquals(1, dark((ListView) city.findViewById(R.id.kamake_listview02)));
		CreateMakarActivity other = Robolectric.buildActivity(CreateMakarActivity.class).setup().get();
		assertEquals("nothing chosen on a new form", -1, dark((ListView) sub(other, R.id.makar_city, CreateCityActivity.class).findViewById(R.id.kamake_listview01)));
		CreateSexActivity sex = sub(form, R.id.makar_sex, CreateSexActivity.class);
		sex.findViewById(R.id.kamake_imgselsex_girl).performClick();
		back(form, sex);
		// The parent of the description row holds all three labelled values, read as label|value
		// pairs.
		assertEquals("描述|周末去爬山|地点|广东 深圳|性别|女|", texts((View) form.findViewById(R.id.makar_content).getParent()));

		form.findViewById(R.id.iconright).performClick();
		Intent share = uploaded(form);
		assertEquals(CreateKaShareActivity.class.getName(), share.getComponent().getClassName());
		JSONObject ka = call(Config.GET_KA_URL, "kaid", share.getStringExtra("kaid")).getJSONObject("data");
		// The girl button stores gender 2, and kauserid in the share intent is the current user's
		// id.
		assertEquals("周末去爬山|广东|5|深圳|502|2|" + Config.userid, ka.getString("content") + "|" + ka.getString("addr_level1_name") + "|"
				+ ka.getInt("addr_level1") + "|" + ka.getString("addr_level2_name") + "|" + ka.getInt("addr_level2") + "|"
				+ ka.getInt("gender") + "|" + share.getStringExtra("kauserid"));
		// The picture served at the stored URL must match the picked file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get(file)), new URL(ka.getString("pic")).openStream().readAllBytes());

		CreateKaShareActivity done = Robolectric.buildActivity(CreateKaShareActivity.class, share).setup().get();
		settle();
		done.findViewById(R.id.weixin).performClick();
		assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(done.isFinishing());
	}

	@Test
	public void editChangesTextAndSexButKeepsThePicture() throws Exception {
		int me = register("13902000051", "作者");
		int kaid = ka("旧的描述", 2);
		String pic = call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getString("pic");
		UpdateKaActivity form = Robolectric.buildActivity(UpdateKaActivity.class,
				new Intent().putExtra("kaid", kaid + "").putExtra("kuserid", me + "")).setup().get();
		settle();
		assertEquals("描述|旧的描述|地点|广东 深圳|性别|女|", texts((View) form.findViewById(R.id.makar_content).getParent()));
		CreateContentActivity content = sub(form, R.id.makar_content, CreateContentActivity.class);
		assertEquals("旧的描述", ((EditText) content.findViewById(R.id.createka_desc_txt)).getText().toString());
		((EditText) content.findViewById(R.id.createka_desc_txt)).setText("");
		content.findViewById(R.id.kamak_desc_queding).performClick();
		// Confirming an empty description is refused with an alert, and the sub-screen stays open.
		assertEquals("描述的内容不能为空", next(content).getStringExtra("msg"));
		// Cancelling returns without changing the form's text, which the reopened screen then
		// shows.
		content.findViewById(R.id.kamak_desc_quxiao).performClick();
		back(form, content);
		content = sub(form, R.id.makar_content, CreateContentActivity.class);
		assertEquals("cancel keeps the text", "旧的描述", ((EditText) content.findViewById(R.id.createka_desc_txt)).getText().toString());
		((EditText) content.findViewById(R.id.createka_desc_txt)).setText("新的描述");
		content.findViewById(R.id.kamak_desc_queding).performClick();
		back(form, content);
		CreateSexActivity sex = sub(form, R.id.makar_sex, CreateSexActivity.class);
		sex.findViewById(R.id.kamake_imgselsex_man).performClick();
		back(form, sex);
		form.findViewById(R.id.iconright).performClick();
		Intent detail = uploaded(form);
		// After an edit, the upload leads to the detail screen instead of the share screen.
		assertEquals(KagetDetailActivity.class.getName(), detail.getComponent().getClassName());
		KagetDetailActivity a = Robolectric.buildActivity(KagetDetailActivity.class, detail).setup().get();
		settle();
		assertTrue(texts(a.findViewById(R.id.kadetailinfo)).contains("|新的描述|广东 深圳|"));
		JSONObject ka = call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data");
		// The man button stores gender 1. No new picture was picked, so the pic URL is unchanged.
		assertEquals(1, ka.getInt("gender"));
		assertEquals(pic, ka.getString("pic"));
	}

	@Test
	public void shareScreenSharesAndCopiesTheLink() throws Exception {
		int me = register("13902000061", "分享者");
		int kaid = ka("分享的卡", 1);
		Intent it = new Intent().putExtra("kaid", kaid + "").putExtra("kauserid", me + "");
		MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, it).setup().get();
		settle();
		share.findViewById(R.id.lianjie).performClick();
		ClipboardManager cb = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link button copies the card's server-side url to the clipboard.
		assertEquals(call(Config.GET_KA_URL, "kaid", kaid + "").getJSONObject("data").getString("url"), cb.getText().toString());
		share.findViewById(R.id.qq).performClick();
		assertEquals("QQ分享成功", ShadowToast.getTextOfLatestToast());
		// Sharing finishes the screen after the success toast.
		assertTrue(share.isFinishing());
	}
}
