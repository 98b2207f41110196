/*
 * Checks CityXmlParser's three readers of the bundled city XML (provinces, all towns, and the
 * towns of one province id) against an independent regex scan of the source file. Both sides are
 * rendered as "id name;" strings, so the entries, their count and their order must all match the
 * file.
 */
package cn.dorvodex.util;

import android.content.Context;

import cn.dorvodex.bean.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CityXmlParserTest {

	/**
	 * Example: cities 1 北京 and 2 上海 render as "1 北京;2 上海;", so two lists compare equal only with
	 * the same entries in the same order.
	 */
	private static String ids(List<City> l) {
		StringBuilder sb = new StringBuilder();
		for (City c : l) sb.append(c.getId()).append(' ').append(c.getName()).append(';');
		return sb.toString();
	}

	/** The same entries read from the source file with a plain pattern. */
	private static String expected(String regex, int id, int name, String pid) throws Exception {
		// The path is relative, so the test must run with the module directory as its working
		// directory.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/city.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile(regex).matcher(xml);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// id and name are group numbers. The pid filter always reads group 1, which in the
			// item pattern is the pid attribute. With pid "5", only items whose pid="5" are kept.
			if (pid == null || pid.equals(m.group(1))) sb.append(m.group(id)).append(' ').append(m.group(name)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void threeParsersReadProvincesAllTownsAndOneProvincesTowns() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		CityXmlParser p = new CityXmlParser();
		// Groups: 1 is pid, 2 is id, and 3 is the town name.
		String item = "<item pid=\"(\\d+)\" id=\"(\\d+)\">([^<]+)</item>";
		String provinces = ids(p.provinceparse(c));
		assertTrue(provinces, provinces.startsWith("1 北京;2 上海;"));
		assertEquals(expected("<province id=\"(\\d+)\" name=\"([^\"]+)\">", 1, 2, null), provinces);
		assertEquals(expected(item, 2, 3, null), ids(p.itemparse(c)));
		assertEquals(expected(item, 2, 3, "5"), ids(p.itemparseByid(c, 5)));
		assertEquals("501 广州;502 深圳;503 珠海;504 佛山;505 东莞;506 汕头;", ids(p.itemparseByid(c, 5)));
		// An id with no towns gives an empty list, not null.
		assertEquals(new ArrayList<City>(), p.itemparseByid(c, 999));
	}
}
