/*
 * Gets bitmaps by URL through three tiers: a shared in-memory LRU cache, then the file cache under
 * ALBUM_PATH, then a download on Config's image pool. A cache hit is returned synchronously. On a
 * miss, loadBitmap returns null and later delivers the result, which may be null, through the
 * callback on the main thread.
 */
package cn.dorvodex.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cn.dorvodex.config.Config;

/** 内存缓存 + 文件缓存, 后台下载后在主线程回调 */
public class AsyncImageLoader {

	/**
	 * Sized at an eighth of the max heap, in bytes to match sizeOf; for example, a 256 MB heap
	 * gives a 32 MB cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final ImageFileCache fileCache = new ImageFileCache();

	/** 显示网络图片：有缓存立即显示，否则下载后显示，除非iv此时已换了别的图片 */
	public static void loadImage(final ImageView iv, String url) {
		// Tagging the view first lets the late callback skip the bitmap if the view has been given
		// a different URL in the meantime.
		iv.setTag(url);
		Bitmap bitmap = new AsyncImageLoader().loadBitmap(url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null && imageUrl.equals(iv.getTag()))
					iv.setImageBitmap(bitmap);
			}
		});
		if (bitmap != null)
			iv.setImageBitmap(bitmap);
	}

	public Bitmap loadBitmap(final String imageUrl, final ImageCallback imageCallback) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(imageUrl);
		if (bitmap == null) {
			bitmap = fileCache.getImageFile(imageUrl);
			if (bitmap != null) {
				// A file hit is promoted to memory so the next lookup skips disk decoding.
				memoryCache.put(imageUrl, bitmap);
			}
		}
		if (bitmap != null) {
			return bitmap;
		}
		Config.threadPooimg.execute(new Runnable() {
			public void run() {
				// download also returns true when the file already exists, so after any success
				// the image is read back from disk.
				final Bitmap b = SaveImg.download(imageUrl) ? fileCache.getImageFile(imageUrl) : null;
				if (b != null) {
					memoryCache.put(imageUrl, b);
				}
				// Posted even when b is null, so the caller always hears back exactly once per
				// miss.
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(b, imageUrl);
					}
				});
			}
		}, "img");
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
