/*
 * Checks the start pictures the server supplies, both on the splash and on the welcome pager.
 * refresh clears the server's pictures, adds one of a given type, and sets a home version made
 * unique with nanoTime so the app fetches the list again. It then runs a splash and polls until
 * the list is saved and the picture is in the image cache. The splash built before a download
 * shows the built-in 320x480 picture, and the next splash shows the downloaded one. awaitSplash
 * waits until 3300 ms after a given start time, and only then do the splashes move on.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;
import cn.dorvodex.image.ImageFileCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SplashWelcomeTest extends AppTestBase {

	/** A real PNG of the given size, so a shown picture can be told from the placeholders. */
	static byte[] png(int w, int h) throws Exception {
		// ImageIO writes a blank RGB image; the sizes used below differ from the 320x480 built-in
		// picture, so they tell which one is shown.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static String size(Drawable d) {
		// Anything not backed by a bitmap gives "none"; a 7 by 5 PNG gives "7x5".
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b == null ? "none" : b.getWidth() + "x" + b.getHeight();
	}

	/**
	 * Depth-first search returning the first TextView whose text equals the given text, or null
	 * when no view has it.
	 */
	static View byText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = byText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** New start pictures on the server under a new home version; runs a splash, waits for the pictures' download. */
	private StartActivity refresh(int type, int w, int h) throws Exception {
		server().clearStartPics();
		// The saved list must mention this path before the test reads it; the server names the
		// picture by the id it returns.
		String path = "pic/" + server().addStartPic(type, png(w, h), "2099-12-31 23:59:59") + ".jpg";
		server().setVersions("1.0", "t1-" + System.nanoTime());
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Up to 40 settle rounds wait for the saved list, and up to 40 more wait for the download.
		for (int i = 0; i < 40 && !new FileService().read(Config.LOGIN_START_PIC).contains(path); i++) settle();
		// The first entry's pic address is the key the image cache stores the download under.
		String url = new JSONObject(new FileService().read(Config.LOGIN_START_PIC)).getJSONArray("data").getJSONObject(0).getString("pic");
		for (int i = 0; i < 40 && new ImageFileCache().getImageFile(url) == null; i++) settle();
		assertNotNull("start picture downloaded into the cache", new ImageFileCache().getImageFile(url));
		return start;
	}

	private static void awaitSplash(long since) throws Exception {
		// Sleeps only for what remains: started at t0 and now at t0 plus 1000, it sleeps 2300 ms;
		// the result is never negative.
		Thread.sleep(Math.max(0, since + 3300 - System.currentTimeMillis()));
		settle();
	}

	@Test
	public void savedLoginGoesHomeAndSplashShowsTheRefreshedPicture() throws Exception {
		int me = register("13911000001", "启动");
		// Only the in-memory login is cleared; the second splash restores the user id and mobile
		// from the saved login.
		Config.userid = 0;
		Config.mobile = "";
		long t0 = System.currentTimeMillis();
		StartActivity first = refresh(1, 7, 5);
		// A type 1 picture is saved under HOME_START_PIC together with its time field.
		assertTrue(new FileService().read(Config.HOME_START_PIC).contains("sx_time"));
		// This splash was built before the download finished, so it still shows the built-in
		// picture.
		assertEquals("320x480", size(((ImageView) first.findViewById(R.id.first)).getDrawable()));

		long t1 = System.currentTimeMillis();
		StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("7x5", size(((ImageView) second.findViewById(R.id.first)).getDrawable()));
		assertEquals(me, Config.userid);
		assertEquals("13911000001", Config.mobile);
		awaitSplash(t0);
		// With a saved login, both splashes open the home screen, each about 3.3 s after it began.
		assertEquals(homepageActivity.class.getName(), next(first).getComponent().getClassName());
		assertTrue(first.isFinishing());
		awaitSplash(t1);
		assertEquals(homepageActivity.class.getName(), next(second).getComponent().getClassName());
	}

	@Test
	public void welcomePagerShowsServerSlidesAdvancesAndOpensLoginOrRegister() throws Exception {
		long t0 = System.currentTimeMillis();
		// Type 2 pictures are welcome slides; no user is logged in, so the splash opens
		// MainActivity.
		StartActivity start = refresh(2, 9, 4);
		awaitSplash(t0);
		Intent it = next(start);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
		MainActivity main = c.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// The downloaded slide is page 0 and page 1 is a built-in 320x480 picture; there is one
		// dot for each of the four pages.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("9x4", size(((ImageView) pager.getChildAt(0)).getDrawable()));
		assertEquals("320x480", size(((ImageView) pager.getChildAt(1)).getDrawable()));
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.layout_indicator);
		assertEquals(4, dots.getChildCount());

		// The pager moves on by itself after about a second, and the focused dot moves with it.
		Thread.sleep(1200);
		settle();
		assertEquals(1, pager.getCurrentItem());
		View dot1 = ((ViewGroup) dots.getChildAt(1)).getChildAt(0), dot0 = ((ViewGroup) dots.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.dot_focused, shadowOf(dot1.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_normal, shadowOf(dot0.getBackground()).getCreatedFromResId());

		View root = main.getWindow().getDecorView();
		// Login starts AuthenticatorActivity in mode 1 and finishes the welcome screen; register
		// uses mode 2.
		byText(root, "登录").performClick();
		Intent login = next(main);
		assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("mode", 0));
		assertTrue(main.isFinishing());
		byText(root, "注册").performClick();
		assertEquals(2, next(main).getIntExtra("mode", 0));
		// Tears the welcome screen down before the next test.
		c.pause().stop().destroy();
	}

	@Test
	public void moreThanOneServerPictureOfAKind() throws Exception {
		// Five saved type 2 entries, whose addresses cannot be reached, still give five pager
		// pages.
		StringBuilder five = new StringBuilder("{\"status\":\"000000\",\"data\":[");
		for (int i = 0; i < 5; i++)
			five.append(i > 0 ? "," : "").append("{\"type\":2,\"pic\":\"http://127.0.0.1:1/w" + i + ".jpg\",\"sx_time\":\"2099-12-31 23:59:59\"}");
		new FileService().save(Config.LOGIN_START_PIC, five + "]}");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(5, ((ViewPager) c.get().findViewById(R.id.view_pager)).getAdapter().getCount());
		c.pause().stop().destroy();

		server().clearStartPics();
		// Two type 1 pictures of the same size; the saved home picture is either one of them.
		String a = "pic/" + server().addStartPic(1, png(6, 3), "2099-12-31 23:59:59") + ".jpg";
		String b = "pic/" + server().addStartPic(1, png(6, 3), "2099-12-31 23:59:59") + ".jpg";
		server().setVersions("1.0", "t2-" + System.nanoTime());
		try {
			Robolectric.buildActivity(StartActivity.class).setup();
			// Polls until the saved home picture mentions b, then until its download is cached.
			for (int i = 0; i < 40 && !new FileService().read(Config.HOME_START_PIC).contains(b); i++) settle();
			String url = new JSONObject(new FileService().read(Config.HOME_START_PIC)).getString("pic");
			for (int i = 0; i < 40 && new ImageFileCache().getImageFile(url) == null; i++) settle();
			StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
			assertEquals("6x3", size(((ImageView) second.findViewById(R.id.first)).getDrawable()));
			assertTrue(url.endsWith(a) || url.endsWith(b));
		} finally {
			// The server's versions go back to their defaults even on failure.
			server().setVersions("1.0", "1");
		}
	}
}
