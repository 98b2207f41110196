/*
 * Shows the paths from the "imagelist" extra as a grid of square thumbnails and keeps the
 * selection in dataList, which starts from the "dataList" extra. Each tap toggles one path in or
 * out of the selection, then redraws the grid and the count on the done label. Done first hands a
 * copy of the selection to the handler registered through setmHandler, then returns the same paths
 * as the result. Left finishes with no result set.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 一个文件夹的图片，勾选后点完成：先把选中的路径发给 mHandler（what 0），再作为结果 dataList 返回。
 */
public class AlbumActivity extends Activity implements View.OnClickListener {
	/** 弱引用：静态字段不留住已关闭的发动态页 */
	private static WeakReference<Handler> mHandler = new WeakReference<Handler>(null);
	/**
	 * imageList backs the grid; dataList holds the selected paths in the order they were tapped.
	 */
	private ArrayList<String> imageList, dataList;
	private TextView done;
	private AlbumAdapter adapter;
	/**
	 * Side of each cell in pixels, a quarter of the screen width; for example, a 1080 px wide
	 * screen gives 270.
	 */
	private int size;

	/**
	 * Replaces the weak reference, so this must be called before done is pressed for the handler
	 * to receive the selection.
	 */
	public static void setmHandler(Handler handler) {
		mHandler = new WeakReference<Handler>(handler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);

		imageList = getIntent().getStringArrayListExtra("imagelist");
		dataList = getIntent().getStringArrayListExtra("dataList");
		size = getResources().getDisplayMetrics().widthPixels / 4;
		done = (TextView) findViewById(R.id.iconright);
		done.setOnClickListener(this);
		findViewById(R.id.iconleft).setOnClickListener(this);
		showDone();

		GridView gridView = (GridView) findViewById(R.id.album_grid);
		adapter = new AlbumAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = imageList.get(position);
				// remove returns false only when the path was not selected, so one tap either
				// drops it or appends it, and no path is ever listed twice.
				if (!dataList.remove(path)) {
					dataList.add(path);
				}
				adapter.notifyDataSetChanged();
				showDone();
			}
		});
	}

	private void showDone() {
		done.setText("完成(" + dataList.size() + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iconleft:
			finish();
			break;
		case R.id.iconright:
			// handler 先收到，发动态页的 onActivityResult 随后才到
			Handler handler = mHandler.get();
			if (handler != null) {
				// The handler gets its own list, separate from dataList, which also goes into the
				// result intent.
				handler.sendMessage(handler.obtainMessage(0, new ArrayList<String>(dataList)));
			}
			Intent intent = new Intent();
			intent.putStringArrayListExtra("dataList", dataList);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private class AlbumAdapter extends ArrayAdapter<String> {
		AlbumAdapter() {
			super(AlbumActivity.this, 0, imageList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only newly inflated cells are resized; a recycled cell already has the size from
			// when it was inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.album_item, parent, false);
				ImageView image = (ImageView) convertView.findViewById(R.id.album_pic);
				ViewGroup.LayoutParams params = image.getLayoutParams();
				params.width = size;
				params.height = size;
				image.setLayoutParams(params);
			}
			String path = imageList.get(position);
			((ImageView) convertView.findViewById(R.id.album_pic)).setImageBitmap(ImageListActivity.loadBitmap(path, size));
			// The check mark follows dataList, so notifyDataSetChanged after a toggle is enough to
			// update it.
			convertView.findViewById(R.id.album_check).setVisibility(dataList.contains(path) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session calls are paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
