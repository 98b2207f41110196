/*
 * Grid over a list of image URLs; each cell loads its URL through AsyncImageLoader. Tapping a cell
 * opens StatusInfoListImageActivity with the pics and tnpics arrays and the tapped position.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dorvodex.activity.R;
import cn.dorvodex.activity.StatusInfoListImageActivity;
import cn.dorvodex.image.AsyncImageLoader;

import java.util.List;

/**
 * 动态的缩略图九宫格，点击第i张打开大图浏览。
 */
public class StatusInfoImageAdapter extends BaseAdapter {
	private Activity activity;
	private List<String> piclist;
	private String[] pics;
	private String[] tnpics;

	public StatusInfoImageAdapter(Activity activity, GridView gv, ListView lv, List<String> piclist, String[] pics, String[] tnpics) {
		this.activity = activity;
		this.piclist = piclist;
		this.pics = pics;
		this.tnpics = tnpics;
	}

	@Override
	public int getCount() {
		return piclist.size();
	}

	@Override
	public Object getItem(int position) {
		return piclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.status_image_item, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.status_image);
		// Clearing first keeps a recycled cell from showing its old image while the new one loads.
		iv.setImageBitmap(null);
		AsyncImageLoader.loadImage(iv, piclist.get(position));
		// The listener is replaced on every bind because a recycled view can move to a different
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, StatusInfoListImageActivity.class);
				intent.putExtra("pics", pics);
				intent.putExtra("tnpics", tnpics);
				// The viewer receives the grid position as its itemId, so entry i of piclist goes
				// with entry i of pics and tnpics.
				intent.putExtra("itemId", position);
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
