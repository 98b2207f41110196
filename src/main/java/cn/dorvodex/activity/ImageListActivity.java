/*
 * Lists the device's images grouped into MediaStore buckets, newest first. Tapping a folder sends
 * that folder's paths and the caller's dataList to AlbumActivity. When AlbumActivity returns
 * RESULT_OK, its result Intent goes straight back to this screen's caller and this screen closes.
 * Folder data sits in two parallel lists, names and folders, whose indexes match the adapter rows,
 * so the two are always grown together. The static loadBitmap decoder and its cache are shared
 * with other screens.
 */
package cn.dorvodex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册列表：按文件夹列出手机里的图片，点开文件夹进入 AlbumActivity 选图，选好的 dataList 原样返回给调用者。
 */
public class ImageListActivity extends Activity {
	/**
	 * Process-wide cache keyed by path plus target size and capped at 8 MiB of bitmap bytes.
	 * Because sizeOf returns byte counts, the cap limits memory, not entries: a 1000x750 ARGB_8888
	 * bitmap counts as 3,000,000 bytes.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Selection from the caller, forwarded unchanged to AlbumActivity; this screen does not change
	 * it.
	 */
	private ArrayList<String> dataList;
	/**
	 * Folder display names, index-aligned with folders.
	 */
	private List<String> names = new ArrayList<String>();
	/**
	 * One path list per bucket, in the order buckets first appear. The adapter is backed by this
	 * same list, so folders added later show up after notifyDataSetChanged.
	 */
	private List<ArrayList<String>> folders = new ArrayList<ArrayList<String>>();
	private FolderAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list);

		dataList = getIntent().getStringArrayListExtra("dataList");
		findViewById(R.id.iconleft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.image_listview);
		adapter = new FolderAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageListActivity.this, AlbumActivity.class);
				// Adapter rows are folders, so position indexes folders directly.
				intent.putStringArrayListExtra("imagelist", folders.get(position));
				intent.putStringArrayListExtra("dataList", dataList);
				// Request code 0 is the one onActivityResult matches.
				startActivityForResult(intent, 0);
			}
		});
		// Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; older releases use
		// READ_EXTERNAL_STORAGE.
		String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
			loadFolders();
		} else {
			// Without the permission, loading waits for onRequestPermissionsResult, which does not
			// look at the request code.
			requestPermissions(new String[] { perm }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read because a single permission was requested; on denial both
		// lists stay empty and the list shows nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadFolders();
			// The adapter was attached to the empty lists in onCreate, so it must be told they
			// were filled.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds names and folders in one pass over the image rows. It appends without clearing, so
	 * each call adds to whatever is already there.
	 */
	private void loadFolders() {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// Sorting by DATE_MODIFIED descending puts each folder's newest image first, which getView
		// uses as the cover. It also orders the folders by their newest image.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor == null) {
			return;
		}
		// Maps bucket id to its index in folders and names. For example, rows in buckets A, B, A
		// give folders [[a1, a2], [b1]] and index {A:0, B:1}.
		LinkedHashMap<String, Integer> index = new LinkedHashMap<String, Integer>();
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Rows without a path are skipped, so no folder is created without a path in it.
			if (path == null) {
				continue;
			}
			String bucket = cursor.getString(1);
			Integer i = index.get(bucket);
			if (i == null) {
				// A new bucket takes the next free index, and names and folders get one entry each
				// so they stay aligned.
				i = folders.size();
				index.put(bucket, i);
				names.add(cursor.getString(2));
				folders.add(new ArrayList<String>());
			}
			folders.get(i).add(path);
		}
		cursor.close();
	}

	/** 按 size 缩小解码本地图片（带缓存），供相册、制作美卡和发动态显示 */
	public static Bitmap loadBitmap(String path, int size) {
		String key = path + "#" + size;
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions into options; no pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Sample size is the shorter side divided by the target, at least 1. For example,
			// 3000x2000 with size 120 gives 2000/120 = 16, decoding to about 187x125. If the
			// bounds pass fails, the sizes are -1 and the result falls back to 1. Math.max(size,
			// 1) keeps a size of 0 from dividing by zero.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(size, 1));
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			// Failed decodes are not cached, so the next call tries again.
			if (bitmap != null) {
				cache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick closes this screen; backing out of the album returns to the folder
		// list.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Each row shows a folder's name, its image count and its newest image as a thumbnail.
	 */
	private class FolderAdapter extends ArrayAdapter<ArrayList<String>> {
		FolderAdapter() {
			// Resource id 0 is never inflated by the superclass because getView inflates its own
			// layout.
			super(ImageListActivity.this, 0, folders);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.image_list_item, parent, false);
			}
			// A folder is only created when a path is added to it, so it is never empty and
			// paths.get(0) always exists.
			ArrayList<String> paths = folders.get(position);
			((TextView) convertView.findViewById(R.id.image_list_name)).setText(names.get(position));
			((TextView) convertView.findViewById(R.id.image_list_count)).setText(paths.size() + "张");
			((ImageView) convertView.findViewById(R.id.image_list_pic)).setImageBitmap(loadBitmap(paths.get(0), 120));
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
