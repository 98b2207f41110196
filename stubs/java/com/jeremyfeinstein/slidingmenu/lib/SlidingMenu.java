// Stand-in for the SlidingMenu library's menu view: the behind (menu) view lies under the above (content)
// view and is GONE until toggle() shows it and shifts the content right, leaving the behind offset visible.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	private View content, menu;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view);
	}

	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		view.setVisibility(GONE);
		addView(view, 0);
		applyOffset();
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		applyOffset();
	}

	private void applyOffset() {
		if (menu != null && menu.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
			menu.requestLayout();
		}
	}

	public void toggle() {
		if (menu == null) {
			return;
		}
		boolean show = menu.getVisibility() != VISIBLE;
		menu.setVisibility(show ? VISIBLE : GONE);
		if (content != null) {
			content.setTranslationX(show ? Math.max(0, getWidth() - behindOffset) : 0);
		}
	}
}
