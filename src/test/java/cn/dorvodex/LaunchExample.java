package cn.dorvodex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher would, against the server at server.url (default
 * http://127.0.0.1:8080/), and prints each screen it opens with its visible texts.
 * -Ddevice.dir keeps the phone's storage (saved login, cached pictures) between runs;
 * -Dmobile and -Dpassword are typed into the login screen when the welcome pager opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void launch() throws Exception {
		String dir = System.getProperty("device.dir");
		if (dir != null) {
			new File(dir).mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(new File(dir).toPath());
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = show(intent);
		for (int i = 0; i < 4 && screen != null; i++) {
			if (screen.getClass().getSimpleName().equals("MainActivity") && System.getProperty("mobile") != null) {
				((cn.dorvodex.activity.MainActivity) screen).clickOnLogin(null);
				screen = show(shadowOf(screen).getNextStartedActivity());
				((EditText) screen.findViewById(cn.dorvodex.activity.R.id.auth_mobile)).setText(System.getProperty("mobile"));
				((EditText) screen.findViewById(cn.dorvodex.activity.R.id.auth_password)).setText(System.getProperty("password"));
				screen.findViewById(cn.dorvodex.activity.R.id.auth_commit).performClick();
				wait(3000);
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = next == null ? null : show(next);
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		wait(3300);
		System.out.println("== " + type.getSimpleName() + " ==");
		System.out.println(AppTestBase.texts(activity.getWindow().getDecorView()));
		return activity;
	}

	private static void wait(int millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
