/*
 * List of StatusInfo comments using a view holder. Each row shows the avatar, name, content
 * converted by FaceConversionUtil, and time. Row ids are comment pingids, not positions.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorvodex.activity.R;
import cn.dorvodex.bean.StatusInfo;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.util.FaceConversionUtil;

import java.util.ArrayList;

/**
 * 动态评论列表：头像、昵称、内容、时间。getItemId返回评论的pingid。
 */
public class StatusPinglunAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<StatusInfo> data;

	public StatusPinglunAdapter(Activity activity, ArrayList<StatusInfo> list, LinearLayout layout) {
		// The application context is kept for inflating rows and converting expressions.
		this.context = activity.getApplicationContext();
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
		// Click listeners receive the pingid as their id argument, not the row position.
		return data.get(position).getPingid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		// New views get a Holder as their tag; recycled views reuse it instead of calling
		// findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.status_pinglun_item, null);
			h = new Holder();
			h.pic = (ImageView) convertView.findViewById(R.id.pinglun_pic);
			h.username = (TextView) convertView.findViewById(R.id.pinglun_name);
			h.content = (TextView) convertView.findViewById(R.id.pinglun_content);
			h.datetime = (TextView) convertView.findViewById(R.id.pinglun_datetime);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		StatusInfo ping = data.get(position);
		h.username.setText(ping.getUsername());
		// Content goes through FaceConversionUtil's getExpressionString before it is displayed.
		h.content.setText(FaceConversionUtil.getInstace().getExpressionString(context, ping.getContent()));
		h.datetime.setText(ping.getAdd_time());
		// The default head is set before the async load so a recycled row does not show another
		// user's avatar.
		h.pic.setImageResource(R.drawable.head_pic);
		AsyncImageLoader.loadImage(h.pic, ping.getUserpic());
		return convertView;
	}

	/**
	 * Caches the four row views of one list item.
	 */
	static class Holder {
		ImageView pic;
		TextView username;
		TextView content;
		TextView datetime;
	}
}
