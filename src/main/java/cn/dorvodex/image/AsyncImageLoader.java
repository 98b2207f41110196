package cn.dorvodex.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 内存缓存 + 文件缓存, 后台下载后在主线程回调 */
public class AsyncImageLoader {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final ImageFileCache fileCache = new ImageFileCache();

	public Bitmap loadBitmap(final String imageUrl, final ImageCallback imageCallback) {
		if (imageUrl == null || imageUrl.length() == 0) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(imageUrl);
		if (bitmap == null) {
			bitmap = fileCache.getImageFile(imageUrl);
			if (bitmap != null) {
				memoryCache.put(imageUrl, bitmap);
			}
		}
		if (bitmap != null) {
			return bitmap;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap b = SaveImg.download(imageUrl) ? fileCache.getImageFile(imageUrl) : null;
				if (b != null) {
					memoryCache.put(imageUrl, b);
				}
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(b, imageUrl);
					}
				});
			}
		});
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
