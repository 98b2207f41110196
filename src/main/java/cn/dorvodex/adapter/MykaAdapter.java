/*
 * Binds each row of a pull-to-refresh list to one map entry from `data`, showing text fields, a
 * like state, a square main picture and a user photo. A row view is inflated once, and its child
 * views are kept in a Holder stored as the view's tag; recycled views reuse that Holder. Each
 * image is looked up first in the file cache and otherwise requested from AsyncImageLoader, whose
 * callback finds the target ImageView in `listview` by its URL tag. Taps on like, comment and
 * share hand the row's map to MyKaActivity, KagetDetailActivity or MyShareActivity respectively.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorvodex.activity.KagetDetailActivity;
import cn.dorvodex.activity.MyKaActivity;
import cn.dorvodex.activity.MyShareActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.bean.Kachange;
import cn.dorvodex.config.Env;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class MykaAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Holds untyped maps; getView casts each element to Map<String, Object> and reads its values
	 * by string key.
	 */
	private List data;
	private Context context;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Scratch bitmaps shared by every getView call; each is set during one bind and nulled again
	 * before the method moves on, so no row keeps a reference here.
	 */
	Bitmap result = null;
	Bitmap headbm = null;
	/**
	 * Request code passed to startActivityForResult when the comment button opens the detail
	 * screen.
	 */
	private final static int EDIT_KA_FLG = 100;
	/**
	 * Used only as the search root for findViewWithTag in the image callbacks, so a callback can
	 * reach only rows currently attached to this list.
	 */
	PullToRefreshListView listview;

	public MykaAdapter(Activity activity, List data,
			PullToRefreshListView mListView) {
		this.activity = activity;
		this.data = data;
		// The application context is used only to inflate rows; activity-bound actions go through
		// `activity`.
		this.context = activity.getApplicationContext();
		this.asyncImageLoader = new AsyncImageLoader();
		listview = mListView;
	}

	/**
	 * Only replaces the reference; the list shows the new rows after notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setDataList(List data) {
		this.data = data;
	}

	public int getCount() {
		return this.data.size();
	}

	public Object getItem(int position) {
		return this.data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			// With a null root, the layout_ attributes of the row layout's root element are not
			// applied.
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.homepage_item, null);
			holder = new Holder();
			holder.meikapic = (ImageView) convertView
					.findViewById(R.id.hpitem_meikapic);
			holder.piccontent = (TextView) convertView
					.findViewById(R.id.hpitem_content);
			holder.placed = (TextView) convertView
					.findViewById(R.id.hpitem_placed);
			holder.zan = (ImageView) convertView.findViewById(R.id.zan_btn01);
			holder.zanshu = (TextView) convertView
					.findViewById(R.id.hpitem_zanshu);
			holder.ping = (ImageView) convertView
					.findViewById(R.id.pinglun_btn01);
			holder.pinglunshu = (TextView) convertView
					.findViewById(R.id.hpitem_pinglunshu);
			holder.share = (ImageView) convertView
					.findViewById(R.id.share_btn01);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.hpitem_photo);
			holder.name = (TextView) convertView.findViewById(R.id.hpitem_name);
			holder.relfriends = (TextView) convertView
					.findViewById(R.id.hpitem_relfriends);
			holder.sendmsg = (ImageView) convertView
					.findViewById(R.id.hp_sendmsg);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		try {
			holder.sendmsg.setVisibility(View.GONE);
			// A key missing from the map makes its toString throw, and the catch below then leaves
			// the remaining views of a recycled row with their previous content.
			final Map<String, Object> map = (Map) this.data.get(position);
			final int itemId = position;

			// Forces the main picture to a square as wide as the screen, e.g. 720 pixels gives 720
			// by 720.
			int width = Env.MOBILE_WIDTH_PIXEL;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
					width);
			holder.meikapic.setLayoutParams(lp);
			holder.piccontent.setText(map.get("piccontent").toString());

			// The two place parts are joined with no separator, e.g. "A" and "B" give "AB"; if
			// both are empty the label is cleared to "".
			String placedstr = "";
			if (!"".equals(map.get("placed1").toString())
					&& map.get("placed1").toString().length() > 0) {
				placedstr = map.get("placed1").toString();
			}
			if (!"".equals(map.get("placed2").toString())
					&& map.get("placed2").toString().length() > 0) {
				placedstr = placedstr + map.get("placed2").toString();
			}
			holder.placed.setText(placedstr);
			holder.zanshu.setText(map.get("zanshu").toString());
			holder.pinglunshu.setText(map.get("pinglunshu").toString());
			// "has_zan" must parse as an integer: 1 shows the pressed like icon and any other
			// number the plain one, while non-numeric text throws and falls into the catch.
			if (Integer.parseInt(map.get("has_zan").toString()) == 1) {
				holder.zan.setImageResource(R.drawable.like_down);
			} else {
				holder.zan.setImageResource(R.drawable.like);
			}

			holder.name.setText(map.get("name").toString());
			// The tag text is set only when present and non-empty, and cleared otherwise.
			if (map.get("tag") != null && !"".equals(map.get("tag").toString())) {
				holder.relfriends.setText(map.get("tag").toString());
			} else {
				holder.relfriends.setText("");
			}
			String kpic = map.get("meikapic").toString();

			// The view is tagged with its URL so the callback can find it later, and a late
			// callback for an earlier URL no longer finds it. Then the file cache is checked.
			holder.meikapic.setTag(kpic);
			result = getBitmapFromUrl(kpic);
			if (result != null) {
				holder.meikapic.setImageBitmap(result);
			} else {
				// 如果本地还没缓存过该图片，则从网络获取
				// A non-null return is shown at once. Otherwise the callback fills the view when
				// the download ends.
				result = asyncImageLoader.loadBitmap(kpic,
						new AsyncImageLoader.ImageCallback() {

							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listview
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& imageBitmap != null) {
									imageViewByTag
											.setImageBitmap(imageBitmap);
								}
							}

						});// 这里我设置了自己实现的接口回调
				if (result != null) {
					holder.meikapic.setImageBitmap(result);
				}
			}
			// FIT_XY stretches the image to fill the square set above, whatever its own aspect
			// ratio.
			holder.meikapic.setScaleType(ImageView.ScaleType.FIT_XY);
			if (result != null) {
				result = null;
			}

			// The user photo takes the same two-step path: file cache first, then the async
			// loader, with the view tagged by URL for the callback.
			String userpic = map.get("photo").toString();
			holder.photo.setTag(userpic);
			headbm = getBitmapFromUrl(userpic);
			if (headbm != null) {
				holder.photo.setImageBitmap(headbm);
			} else {
				// 如果本地还没缓存过该图片，则从网络获取
				headbm = asyncImageLoader.loadBitmap(userpic,
						new AsyncImageLoader.ImageCallback() {

							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listview
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& imageBitmap != null) {
									imageViewByTag
											.setImageBitmap(imageBitmap);
								}
							}

						});// 这里我设置了自己实现的接口回调

				if (headbm != null) {
					holder.photo.setImageBitmap(headbm);
				}
			}
			holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (headbm != null) {
				headbm = null;
			}
			// Listeners are recreated on every bind, so they capture this row's map and position
			// rather than those of the row the view showed before.
			holder.zan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((MyKaActivity) MykaAdapter.this.activity).mykaZanKa(
							itemId, map);
				}
			});
			holder.ping.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MykaAdapter.this.activity,
							KagetDetailActivity.class);
					intent.putExtra("kaid", map.get("kaid").toString());
					intent.putExtra("kauserid", map.get("kauserid").toString());
					intent.putExtra("backflg", "1");
					// The tapped position goes into the static Kachange.kaposition before the
					// detail screen starts, since the request code alone does not identify the
					// row.
					Kachange.kaposition = itemId;
					MykaAdapter.this.activity.startActivityForResult(intent,
							EDIT_KA_FLG);
				}
			});

			holder.share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MykaAdapter.this.activity,
							MyShareActivity.class);
					intent.putExtra("kaid", map.get("kaid").toString());
					intent.putExtra("kauserid", map.get("kauserid").toString());
					MykaAdapter.this.activity.startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * A new ImageFileCache is created on every call, and any exception is swallowed so that null
	 * comes back; callers treat null as a cache miss and fall through to the network load.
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
	public static class Holder {
		ImageView meikapic;
		TextView piccontent;
		TextView placed;
		ImageView zan;
		TextView zanshu;
		ImageView ping;
		TextView pinglunshu;
		ImageView share;
		ImageView photo;
		TextView name;
		TextView relfriends;
		ImageView sendmsg;
	}
}
