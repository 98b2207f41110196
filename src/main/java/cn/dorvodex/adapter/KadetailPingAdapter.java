/*
 * Binds a list of comment maps, each with username, content, add_time and pic, to rows of a plain
 * ListView. The comment text passes through FaceConversionUtil, which returns a SpannableString,
 * before display. Each avatar comes from the file cache first and from AsyncImageLoader otherwise.
 * The loader's callback finds the row by its URL tag in the list, so a row reused for another
 * comment is skipped.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.activity.R;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.util.FaceConversionUtil;

import java.util.List;
import java.util.Map;

public class KadetailPingAdapter extends BaseAdapter {

	private Activity activity;
	private List data;
	private Context context;
	private AsyncImageLoader asyncImageLoader;
	ListView listview;
	Bitmap result = null;

	public KadetailPingAdapter(Activity activity, List itemList, ListView lv) {

		this.activity = activity;
		data = itemList;
		context = this.activity.getApplicationContext();
		asyncImageLoader = new AsyncImageLoader();
		listview = lv;

	}

	/**
	 * Only swaps the list; the caller must notify the adapter afterwards.
	 */
	public void setDataList(List list) {
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		// Recycling checks only for null because every row uses the same layout, so a reused
		// view's tag is always a Holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.kadetail_ping_item, null);
			h = new Holder();
			h.pic = (ImageView) convertView.findViewById(R.id.kadetail_ping_pic);
			h.username = (TextView) convertView.findViewById(R.id.kadetail_ping_name);
			h.content = (TextView) convertView.findViewById(R.id.kadetail_ping_content);
			h.datetime = (TextView) convertView.findViewById(R.id.kadetail_ping_datetime);
			// 将Holder保存到View.tag中
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		try {
			// A missing key throws NullPointerException, which is caught and printed. The row is
			// then returned partly bound, and any remaining fields keep the values of the comment
			// this view last showed.
			Map<String, Object> map = (Map) data.get(position);
			h.username.setText(map.get("username").toString());

			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context, map.get("content").toString());
			h.content.setText(spannableString);

			h.datetime.setText(map.get("add_time").toString());
			String imageUrl = map.get("pic").toString();
			// The tag is set before loading so the async callback updates this view only while it
			// still shows this URL.
			h.pic.setTag(imageUrl);
			result = getBitmapFromUrl(imageUrl);
			// No placeholder is set beforehand, so a recycled row keeps its previous avatar until
			// a new bitmap is set.
			if (result != null) {
				h.pic.setImageBitmap(result);
				h.pic.refreshDrawableState();
			} else {
				result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
						if (imageViewByTag != null && bitmap != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
				if (result != null) {
					h.pic.setImageBitmap(result);
					h.pic.refreshDrawableState();
				}

			}

			if (result != null) {
				// Clearing the shared field stops it from holding the bitmap after the row is
				// bound.
				result = null;
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
		return convertView;
	}

	public static class Holder {
		ImageView pic;
		TextView username;
		TextView content;
		TextView datetime;
	}

	/**
	 * Builds a new ImageFileCache on each call and returns null on any exception, which triggers
	 * the async load.
	 */
	private Bitmap getBitmapFromUrl(String imageUrl) {
		Bitmap bitmap = null;

		try {

			ImageFileCache imageFileCache = new ImageFileCache();
			bitmap = imageFileCache.getImageFile(imageUrl);

		} catch (Exception e) {
		}
		return bitmap;
	}

}
