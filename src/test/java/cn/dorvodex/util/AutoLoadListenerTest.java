/*
 * Checks that AutoLoadListener calls onBottom and onTop only when scrolling goes idle with the
 * last or first row in view, and that onScroll reaches the callback with its arguments unchanged.
 * Each check clears one shared call log, hands the listener a ListView whose count and visible
 * range are fixed by overridden getters, and compares the log as a string.
 */
package cn.dorvodex.util;

import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.widget.AbsListView.OnScrollListener.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AutoLoadListenerTest {
	private final StringBuilder calls = new StringBuilder();
	/**
	 * Each callback appends one space-ended word to calls, so the order of the calls and any
	 * repeats show in the string.
	 */
	private final AutoLoadListener listener = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		public void onBottom(String msg) {
			calls.append("bottom ");
		}

		public void onTop(String msg) {
			calls.append("top ");
		}

		public void onScroll(AbsListView view, int first, int visible, int total) {
			calls.append("scroll" + first + "/" + visible + "/" + total + " ");
		}
	});

	/** A list of count rows showing rows first..last. */
	private static ListView list(final int count, final int first, final int last) {
		// Overriding the three getters fixes the row count and visible range, so no adapter or
		// layout pass is needed.
		return new ListView(RuntimeEnvironment.getApplication()) {
			public int getCount() {
				return count;
			}

			public int getFirstVisiblePosition() {
				return first;
			}

			public int getLastVisiblePosition() {
				return last;
			}
		};
	}

	/**
	 * Clearing the log first makes each assertion see only the calls of this one state change.
	 */
	private String idle(ListView v, int state) {
		calls.setLength(0);
		listener.onScrollStateChanged(v, state);
		return calls.toString();
	}

	@Test
	public void loadsOnlyWhenScrollingStopsAtAnEnd() {
		assertEquals("bottom ", idle(list(20, 12, 19), SCROLL_STATE_IDLE));
		assertEquals("top ", idle(list(20, 0, 7), SCROLL_STATE_IDLE));
		// Five rows with 0..4 visible touch both ends, so both callbacks fire, bottom before top.
		assertEquals("bottom top ", idle(list(5, 0, 4), SCROLL_STATE_IDLE));
		assertEquals("", idle(list(20, 5, 12), SCROLL_STATE_IDLE));
		assertEquals("", idle(list(20, 12, 19), SCROLL_STATE_FLING));
		assertEquals("", idle(list(20, 0, 7), SCROLL_STATE_TOUCH_SCROLL));
		// onScroll is called directly rather than through idle, so the log is cleared here by
		// hand.
		calls.setLength(0);
		listener.onScroll(list(20, 3, 10), 3, 8, 20);
		assertEquals("scroll3/8/20 ", calls.toString());
	}
}
