/*
 * Small helpers: mapping server status codes to Chinese messages, converting dp to pixels, and
 * turning URLs in a TextView into links.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.net.Uri;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private static final Pattern URL_PATTERN = Pattern.compile("(https?://|www\\.)[\\w\\-.~:/?#@!$&*+=%;]+");

	public static String getStatusStr(String status) {
		// Parallel arrays, where codes[i] pairs with msgs[i]. Unknown codes, including null, fall
		// through to the generic message with the code appended.
		String[] codes = {"010001", "010002", "010003", "010004", "010005", "010006", "020001", "020002", "020003", "020004"};
		String[] msgs = {"参数缺失", "验证码错误", "该手机号已注册", "密码错误", "请先登录", "该手机号还没有注册",
				"内容不存在或已删除", "无权操作", "请勿重复操作", "不能添加自己"};
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(status)) {
				return msgs[i];
			}
		}
		return "操作失败，请稍后再试(" + status + ")";
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; 20 dp at density 1.5 gives 30.5, which the cast
		// truncates to 30.
		return (int) (dpValue * scale + 0.5f);
	}

	/** 把文字中的网址变成打开 MentionsActivity 的链接 */
	public static void extractUrl2Link(TextView v) {
		// Linkify prefixes each match with this scheme text and appends the transformed match.
		// Uri.encode escapes characters such as '/' and '?', so the whole address stays inside the
		// uid value.
		Linkify.addLinks(v, URL_PATTERN, "cn.dorvodex.paike://message_private_url?uid=", null,
				new Linkify.TransformFilter() {
					public String transformUrl(Matcher match, String url) {
						return Uri.encode(url);
					}
				});
	}
}
