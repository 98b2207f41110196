/*
 * Shows a swipeable full-screen gallery of a status's pictures, starting at the page given by the
 * itemId extra, with a row of dots marking the current page. onCreate builds one ImageView per
 * picture up front. Each is filled from the local image file cache, or, when the full image is not
 * cached, from the cached thumbnail while AsyncImageLoader fetches the full one.
 * MessageListImageAdapter hands those same views to the ViewPager, onPageSelected recolors the
 * dots, and a GestureDetector closes the screen on a double tap.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class StatusInfoListImageActivity extends Activity implements
		ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener {
	private String[] pics;		//大图地址
	private String[] tnpics;		//缩略图地址
	private int itemId = 0;
	private ImageView[] imgs;
	private ViewPager viewPager;
	private ImageView[] dots;
	private AsyncImageLoader asyncImageLoader; // 异步加载图片类
	private Bitmap bitmap = null;
	private GestureDetector gdScanner;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is its own gesture listener; each callback it implements returns false, so
		// only the double-tap listener below acts.
		gdScanner = new GestureDetector(this);
		gdScanner.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// A double tap anywhere on the pager closes the viewer.
				finish();
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});
		setContentView(R.layout.message_item_image);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		Intent intent = getIntent();
		pics = intent.getStringArrayExtra("pics");
		tnpics = intent.getStringArrayExtra("tnpics");
		itemId = intent.getIntExtra("itemId", 0);
		// pics sets the page count; tnpics is read with the same index, so it needs at least as
		// many entries.
		int len = pics.length;
		dots = new ImageView[len];
		// 指示点
		for (int i = 0; i < dots.length; i++) {
			ImageView imageView = new ImageView(this);
			// Dots are 15 by 15 pixels; the first starts green, matching page 0 until a page
			// change recolors them.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(15, 15);
			imageView.setLayoutParams(layoutParams);
			dots[i] = imageView;
			/**
			 * 设置默认图片
			 */
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.dot_green);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_gray);
			}
			viewGroup.addView(imageView);
		}

		asyncImageLoader = new AsyncImageLoader();
		// 组合图片
		imgs = new ImageView[len];
		for (int i = 0; i < imgs.length; i++) {
			ImageView imageView = new ImageView(this);
			bitmap = null;
			// Tries the cached full image first. Otherwise it shows the cached thumbnail and tags
			// the view with the full image URL, and the loader callback sets this page's view.
			bitmap = getBitmapFromUrl(pics[i]); // getBitmapFromUrl获取图片
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				bitmap = getBitmapFromUrl(tnpics[i]);
				imageView.setImageBitmap(bitmap);
				imageView.setTag(pics[i]);
				bitmap = asyncImageLoader.loadBitmap(pics[i],
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap,
									String imageUrl) {
								// Set on this page's own view, whether or not the pager has it
								// attached when the image arrives.
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
			}

			if (bitmap != null) {
				bitmap = null;
			}
			imgs[i] = imageView;
		}
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch reaches the detector first; as its callbacks return false, the event
				// then goes on to the ViewPager and swiping still works.
				return gdScanner.onTouchEvent(event);
			}
		});
		viewPager.setAdapter(new MessageListImageAdapter(len));
		viewPager.setOnPageChangeListener(this);
		// The page listener is set before this call, so starting on another page can recolor the
		// dots through onPageSelected.
		viewPager.setCurrentItem(itemId);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches outside the pager also go to the detector.
		return gdScanner.onTouchEvent(me);
	}

	public class MessageListImageAdapter extends PagerAdapter {
		int count;

		public MessageListImageAdapter(int cnt) {
			this.count = cnt;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// count equals imgs.length, so the modulo leaves positions unchanged; each page reuses
			// its one ImageView, which is removed here so a later instantiateItem can add it
			// again.
			container.removeView(imgs[position % imgs.length]);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imgs[position % imgs.length], 0);
			return imgs[position % imgs.length];
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(final int currentPage) {
		setImageBackground(currentPage % imgs.length);
	}

	private void setImageBackground(int selectItems) {
		for (int i = 0; i < dots.length; i++) {
			if (i == selectItems) {
				dots[i].setBackgroundResource(R.drawable.dot_green);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_gray);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	// 根据url return bitmap
	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			// A new cache object is made on each call; any exception counts as a cache miss and
			// returns null.
			ImageFileCache fileCache = new ImageFileCache();
			// 从本地缓存获取图片
			bitmap = fileCache.getImageFile(url);
		} catch (Exception e) {
		}
		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		XGPushManager.onActivityStarted(StatusInfoListImageActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		XGPushManager.onActivityStoped(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back closes the viewer at once, with no two-press rule.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
