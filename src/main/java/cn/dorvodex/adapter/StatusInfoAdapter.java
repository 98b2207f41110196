/*
 * Binds StatusInfo records to rows of the ListView inside a PullToRefreshListView, showing avatar,
 * name, date, emoji-converted content, like and reply counts, a tag and a grid of picture
 * thumbnails. Each row view is inflated once and its children kept in a Holder tag. The avatar
 * comes from a file cache or, failing that, from AsyncImageLoader, whose callback finds the view
 * by its URL tag inside the inner list. Thumbnails are handed to a new StatusInfoImageAdapter on
 * every bind; taps on the like area call back into StatusInfoListActivity, and taps on the reply
 * area open StatusPinglunActivity for result.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.activity.R;
import cn.dorvodex.activity.StatusInfoListActivity;
import cn.dorvodex.activity.StatusPinglunActivity;
import cn.dorvodex.bean.StatusInfo;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.util.FaceConversionUtil;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class StatusInfoAdapter extends BaseAdapter {
	private Activity activity;
	private List<StatusInfo> msglist;
	private AsyncImageLoader asyncImageLoader;
	private ListView mlistview;
	/**
	 * Per-row scratch values overwritten at the start of every getView call; they hold no state
	 * between rows.
	 */
	private String userpic;
	private String pic;
	private String thumbnailpic;
	private Context cxt;
	private Bitmap result = null;
	String tag;

	public StatusInfoAdapter(PullToRefreshListView mListView,
			List<StatusInfo> data, StatusInfoListActivity mContext) {
		this.cxt = mContext.getApplicationContext();
		this.activity = mContext;
		this.msglist = data;
		// The inner ListView, not the pull-to-refresh wrapper, is kept because its row views carry
		// the URL tags the image callbacks search for.
		this.mlistview = mListView.getRefreshableView();
		this.asyncImageLoader = new AsyncImageLoader();
	}

	public int getCount() {
		return msglist.size();
	}

	public Object getItem(int position) {
		return msglist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(this.cxt).inflate(
					R.layout.message_item, null);
			holder.iv_msgitem_head = (ImageView) convertView
					.findViewById(R.id.msgitem_head);
			holder.tv_msgitem_name = (TextView) convertView
					.findViewById(R.id.msgitem_name);
			holder.tv_msgitem_date = (TextView) convertView
					.findViewById(R.id.msgitem_date);
			holder.tv_msgitem_content = (TextView) convertView
					.findViewById(R.id.msgitem_content);
			holder.tv_msgitem_heartcount = (TextView) convertView
					.findViewById(R.id.msgitem_heartcount);
			holder.zan = (ImageView) convertView
					.findViewById(R.id.msgitem_heart);
			holder.tv_msgitem_replycount = (TextView) convertView
					.findViewById(R.id.msgitem_replycount);
			holder.ping = (ImageView) convertView
					.findViewById(R.id.msgitem_reply);
			holder.gv_msgitem_pics = (GridView) convertView
					.findViewById(R.id.msgitem_gridView);
			holder.tv_msgitem_tag = (TextView) convertView
					.findViewById(R.id.msgitem_tag);
			holder.zanView = convertView.findViewById(R.id.zanlay);
			holder.pingView = convertView.findViewById(R.id.pinglay);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final StatusInfo msg = msglist.get(position);
		final int itemId = position;
		final int statusid = msg.getStatusid();
		userpic = msg.getUserpic();
		pic = msg.getPic();
		thumbnailpic = msg.getThumbnailpic();

		holder.iv_msgitem_head.setImageResource(R.drawable.head_pic);
		holder.tv_msgitem_name.setText(msg.getUsername());
		holder.tv_msgitem_date.setText(msg.getAdd_time());

		final SpannableString spannableString = FaceConversionUtil.getInstace()
				.getExpressionString(cxt, msg.getContent());
		holder.tv_msgitem_content.setText(spannableString);

		// Counts are turned into strings because TextView.setText(int) would treat the number as a
		// string resource id.
		holder.tv_msgitem_heartcount.setText(msg.getZan_count() + "");
		holder.tv_msgitem_replycount.setText(msg.getPing_count() + "");
		holder.tv_msgitem_tag.setText(msg.getTag());

		// A like flag of 1 shows the pressed heart; any other value shows the gray one.
		if (msg.getHasZan() == 1) {
			holder.zan.setImageResource(R.drawable.like_down2);
		} else {
			holder.zan.setImageResource(R.drawable.like_gray);
		}

		// Cleared before the lookup so the null check below reflects only this row's avatar.
		result = null;

		// 判断头像是否存在
		holder.iv_msgitem_head.setTag(userpic);
		result = getBitmapFromUrl(userpic);
		if (result != null) {
			holder.iv_msgitem_head.setImageBitmap(result);
		} else {
			// 如果本地还没缓存过该图片，则从网络获取
			result = asyncImageLoader.loadBitmap(userpic, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) mlistview
							.findViewWithTag(imageUrl);
					if (imageViewByTag != null && imageBitmap != null) {
						imageViewByTag.setImageBitmap(imageBitmap);
					}
				}
			});// 这里我设置了自己实现的接口回调
			if (result != null) {
				holder.iv_msgitem_head.setImageBitmap(result);
			}
		}

		if (result != null) {
			result = null;
		}

		// 判断动态图片是否存在
		if (!"".equals(pic)) {
			String[] pics = pic.split("\\|");
			String[] tnpics = thumbnailpic.split("\\|");
			List<String> piclist = new ArrayList<String>();
			// Only thumbnail entries are trimmed and filtered, e.g. "t1| |t2" gives the list [t1,
			// t2], while the full pics and tnpics arrays are passed on unfiltered.
			for (int j = 0; j < tnpics.length; j++) {
				String picurl = tnpics[j].trim();
				if (picurl != null && picurl.length() > 0) {
					piclist.add(picurl);
				}
			}
			// If every thumbnail entry is blank the grid is hidden even though `pic` was not
			// empty.
			if (piclist != null && piclist.size() > 0) {
				holder.gv_msgitem_pics.setVisibility(View.VISIBLE);

				// A fresh image adapter is built on each bind, so a recycled grid never keeps the
				// thumbnails of the row it showed before.
				StatusInfoImageAdapter imageAdapter = new StatusInfoImageAdapter(
						activity, holder.gv_msgitem_pics, mlistview, piclist,
						pics, tnpics);
				holder.gv_msgitem_pics.setAdapter(imageAdapter);
				imageAdapter.notifyDataSetChanged();
			} else {
				holder.gv_msgitem_pics.setVisibility(View.GONE);
			}
		} else {
			holder.gv_msgitem_pics.setVisibility(View.GONE);
		}

		// The listeners sit on the enclosing layouts rather than on the heart and reply icons, so
		// a tap anywhere in those areas counts.
		holder.zanView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((StatusInfoListActivity) (StatusInfoAdapter.this.activity))
						.ZanStatus(itemId, msg);
			}
		});
		holder.pingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StatusInfoAdapter.this.activity,
						StatusPinglunActivity.class);
				// The reply screen gets the status id and its author's id and is started with
				// request code 401.
				intent.putExtra("statusid", msg.getStatusid());
				intent.putExtra("statususerid", msg.getUserid());
				StatusInfoAdapter.this.activity.startActivityForResult(intent,
						401);
			}
		});
		return convertView;
	}

	/**
	 * Builds a new ImageFileCache per lookup and returns null on any exception, which the caller
	 * treats as a cache miss and answers with a network load.
	 */
	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			ImageFileCache fileCache = new ImageFileCache();
			bitmap = fileCache.getImageFile(url);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class Holder {
		ImageView iv_msgitem_head;
		TextView tv_msgitem_name;
		TextView tv_msgitem_date;
		TextView tv_msgitem_content;
		TextView tv_msgitem_heartcount;
		ImageView zan;
		TextView tv_msgitem_replycount;
		ImageView ping;
		GridView gv_msgitem_pics;
		TextView tv_msgitem_tag;
		View zanView;
		View pingView;
	}

}
