/*
 * Loads a table from the emoji asset that maps codes to drawable names, once, into a shared
 * singleton. It turns text into a SpannableString in which each code occurrence is drawn as a 20dp
 * image. getExpressionString loads the table itself, so no separate setup call is needed.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/** 表情: assets/emoji 每行 "图片名,[表情]" */
public class FaceConversionUtil {

	private static FaceConversionUtil mFaceConversionUtil;

	private final Map<String, String> emojiMap = new LinkedHashMap<String, String>();

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	public synchronized void getFileText(Context context) {
		// A non-empty map means the table is loaded; if the asset yields no usable lines, every
		// call reads it again.
		if (!emojiMap.isEmpty()) {
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] s = line.trim().split(",");
				// Only lines with exactly two fields count. The extension is cut at the last dot,
				// so "smile.png,[smile]" maps "[smile]" to "smile". A duplicate code keeps the
				// later line. A name without a dot makes substring throw, which stops reading the
				// rest of the file.
				if (s.length == 2) {
					emojiMap.put(s[1], s[0].substring(0, s[0].lastIndexOf('.')));
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 把文字中的表情代码换成图片 */
	public SpannableString getExpressionString(Context context, String str) {
		getFileText(context);
		SpannableString spannableString = new SpannableString(str);
		int size = Utils.dip2px(context, 20);
		for (Map.Entry<String, String> e : emojiMap.entrySet()) {
			int id = context.getResources().getIdentifier(e.getValue(), "drawable", context.getPackageName());
			// A code whose name has no matching drawable resource is left as plain text.
			if (id == 0) {
				continue;
			}
			// The search resumes after each match, so overlapping occurrences are not both
			// replaced; code "aa" in "aaa" matches only at 0.
			for (int i = str.indexOf(e.getKey()); i >= 0; i = str.indexOf(e.getKey(), i + e.getKey().length())) {
				Drawable d = context.getResources().getDrawable(id);
				d.setBounds(0, 0, size, size);
				spannableString.setSpan(new ImageSpan(d), i, i + e.getKey().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
}
