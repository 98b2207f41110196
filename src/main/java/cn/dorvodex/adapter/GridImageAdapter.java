/*
 * Backs a grid with the caller's path list, kept by reference, so changes to that list show after
 * notifyDataSetChanged. Each cell is decoded through ImageListActivity.loadBitmap at target size
 * 200.
 */
package cn.dorvodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.dorvodex.activity.ImageListActivity;
import cn.dorvodex.activity.R;

import java.util.ArrayList;

/**
 * 发布动态时已选图片的九宫格，camera_default显示为空白的添加格。
 */
public class GridImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> dataList;

	public GridImageAdapter(Context c, ArrayList<String> dataList) {
		this.context = c;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_image_item, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.grid_image);
		String path = dataList.get(position);
		// A path containing "default" gets a null bitmap and shows as a blank cell. Other paths
		// are decoded and cached under the key path#200.
		iv.setImageBitmap(path.contains("default") ? null : ImageListActivity.loadBitmap(path, 200));
		return convertView;
	}
}
