/*
 * Tests small rules of the util classes on top of AppTestBase: how ParamUtil signs request
 * parameters, how NetUtil names the active network, and how DateUtil.compareDate judges a
 * date-time string. Shared static settings such as Env.MOBILE_KEY and Config.token are set inside
 * a test and reset to empty in finally.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UtilRulesTest extends AppTestBase {

	@Test
	public void signatureIsMd5OfSortedSignedPairsAndToken() throws Exception {
		Env.MOBILE_KEY = "mk";
		Config.token = "tk";
		Config.userid = 7;
		try {
			// The third flag marks "content" as unsigned, so it is sent but left out of the
			// signature.
			Map<String, String> p = ParamUtil.getParam(new String[] { "b", "A", "content" },
					new String[] { "x y", "2", "中 文" }, new String[] { "true", "true", "false" });
			String t = p.get("timestamp");
			// Worked example: the signed pairs plus key, timestamp, token and userid are sorted by
			// name ("A" before "b", since uppercase comes first in code-point order). Each is
			// written as name=value with no separator, a space in a value becomes "+", and the
			// token is appended once more at the end.
			String plain = "A=2" + "b=x+y" + "key=mk" + "timestamp=" + t + "token=tk" + "userid=7" + "tk";
			// Lowercase hex MD5, left-padded to 32 digits.
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"))));
			assertEquals(md5, p.get("sign"));
			// The returned map keeps the raw values; the "+" encoding only affects the signed
			// text.
			assertEquals("中 文", p.get("content"));
			assertEquals("x y", p.get("b"));
			assertEquals("7", p.get("userid"));
			assertEquals("mk", p.get("key"));
		} finally {
			// Resetting in finally keeps a failed assertion from leaving key and token set for
			// later tests. userid is cleared by resetLogin before each test.
			Env.MOBILE_KEY = "";
			Config.token = "";
		}
	}

	/** A connected network as the platform reports it (the shadow leaves the type name unset). */
	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void networkTypes() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetUtil net = new NetUtil(app);
		// With no active network, checkNetwork is false and both name queries give an empty
		// string.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(net.checkNetwork());
		assertEquals("", net.getNetState());
		assertEquals("", net.getNetwork());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		assertTrue(net.checkNetwork());
		assertEquals("WIFI", net.getNetState());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		int[] types = { TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
				TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_UNKNOWN };
		// GPRS, EDGE, CDMA and 1xRTT report "2g". UMTS reports "3g", and so do LTE and even
		// UNKNOWN.
		String[] want = { "2g", "2g", "2g", "2g", "3g", "3g", "3g" };
		for (int i = 0; i < types.length; i++) {
			shadowOf(tm).setNetworkType(types[i]);
			assertEquals("type " + types[i], want[i], net.getNetState());
		}
		// getNetwork gives the platform's type name, not the 2g/3g generation.
		assertEquals("MOBILE", net.getNetwork());
	}

	@Test
	public void expiryDates() {
		assertTrue(DateUtil.compareDate("2999-01-01 00:00:00"));
		assertFalse(DateUtil.compareDate("2000-01-01 00:00:00"));
		// A string that is not a date, and null, both give false rather than throwing.
		assertFalse(DateUtil.compareDate("明天"));
		assertFalse(DateUtil.compareDate(null));
	}
}
