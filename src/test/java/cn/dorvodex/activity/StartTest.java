/*
 * With no saved login, the splash waits about 3.3 seconds and then opens the welcome screen,
 * MainActivity.
 */
package cn.dorvodex.activity;

import cn.dorvodex.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensWelcomePagerWithoutLogin() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Thread.sleep(3300);
		settle();
		assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
	}
}
