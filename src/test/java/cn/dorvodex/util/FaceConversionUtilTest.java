/*
 * Checks that getExpressionString keeps the text unchanged and puts an ImageSpan over each known
 * bracketed expression, while an unknown name and a lone "[" get none.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import cn.dorvodex.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceConversionUtilTest {

	@Test
	public void expressionsBecomePicturesAndOtherTextStays() {
		Context c = RuntimeEnvironment.getApplication();
		String text = "今天[微笑]真好[色][不存在]，再[微笑]";
		SpannableString s = FaceConversionUtil.getInstace().getExpressionString(c, text);
		assertEquals(text, s.toString());
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		StringBuilder got = new StringBuilder();
		for (ImageSpan span : spans) {
			got.append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)));
			// The shadow reports which drawable resource each span's picture was made from, which
			// is what maps a span to f000 or f002.
			int res = shadowOf(span.getDrawable()).getCreatedFromResId();
			got.append(res == R.drawable.f000 ? "f000 " : res == R.drawable.f002 ? "f002 " : res + " ");
		}
		// Four bracketed names appear, but [不存在] has no picture, so there are three spans. The
		// expected string lists both [微笑] spans before [色], which is not their order in the text,
		// so it relies on the order getSpans returns.
		assertEquals(3, spans.length);
		// Each picture's bounds are 20 dp wide, converted to pixels by Utils.dip2px.
		assertEquals(Utils.dip2px(c, 20), spans[0].getDrawable().getBounds().width());
		assertEquals("[微笑]f000 [微笑]f000 [色]f002 ", got.toString());
		assertEquals(0, FaceConversionUtil.getInstace().getExpressionString(c, "没有表情[").getSpans(0, 5, ImageSpan.class).length);
	}
}
