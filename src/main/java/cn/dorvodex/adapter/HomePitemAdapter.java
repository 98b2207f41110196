/*
 * Binds a list of maps to rows of the home page's pull-to-refresh list. A row whose "extendflg" is
 * "1" uses a footer layout filled from the JSON string under "extend". Any other row shows a post
 * with its picture, avatar, text, place, like and comment counts, and action buttons. Each image
 * is read from the file cache first. If the cache has nothing, it is loaded through
 * AsyncImageLoader, whose callback looks up the target ImageView in the list by its URL tag. The
 * fields result and headbm are scratch space shared by every getView call and are cleared within
 * each post row.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.activity.ChatActivity;
import cn.dorvodex.activity.FriendContactsActivity;
import cn.dorvodex.activity.FriendMenuActivity;
import cn.dorvodex.activity.KagetDetailActivity;
import cn.dorvodex.activity.MyShareActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.activity.StatusInfoListActivity;
import cn.dorvodex.activity.homepageActivity;
import cn.dorvodex.bean.Kachange;
import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePitemAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Raw list whose elements getView casts to Map<String, Object>. A non-Map element throws
	 * ClassCastException before the try block, so it is not caught.
	 */
	private List data;
	private Context context;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Inner ListView taken from the pull-to-refresh wrapper. The image callbacks search it for a
	 * view tagged with the loaded URL.
	 */
	ListView listview;
	Bitmap result = null;
	Bitmap headbm = null;

	/**
	 * Request code passed to startActivityForResult when the comment button opens the detail
	 * screen, so the host activity's onActivityResult receives 100.
	 */
	private static final int EDIT_KA_FLG = 100;

	public HomePitemAdapter(Activity activity, List itemList, PullToRefreshListView lv) {

		this.activity = activity;
		data = itemList;
		// The application context is used only to inflate row layouts.
		context = this.activity.getApplicationContext();
		asyncImageLoader = new AsyncImageLoader();
		listview = lv.getRefreshableView();

	}

	/**
	 * Only swaps the reference; nothing here calls notifyDataSetChanged, so the caller must do it
	 * to refresh the list.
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
		// The id is just the position, so ids change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;

		HolderM holderm = null;
		final Map<String, Object> map = (Map) data.get(position);

		// A row is a footer only when extendflg is exactly "1"; a missing key or any other value
		// gives a post row.
		if (map.get("extendflg") != null && "1".equals(map.get("extendflg").toString())) {

			// A recycled view is reused only if its tag holds the matching holder type. For
			// example, a post row scrolled into a footer position carries a Holder, fails the
			// HolderM test and is replaced by a freshly inflated footer layout.
			if (convertView == null || (convertView != null && !(convertView.getTag() instanceof HolderM))) {
				convertView = LayoutInflater.from(context).inflate(R.layout.homepage_footdata, null);
				holderm = new HolderM();
				holderm.txtfoot = (TextView) convertView.findViewById(R.id.hpitem_descript);
				holderm.btnfoot = (TextView) convertView.findViewById(R.id.hpitem_footbtn);
				convertView.setTag(holderm);
			} else {
				holderm = (HolderM) convertView.getTag();
			}
		} else {
			if (convertView == null || (convertView != null && !(convertView.getTag() instanceof Holder))) {
				convertView = LayoutInflater.from(context).inflate(R.layout.homepage_item, null);
				holder = new Holder();
				holder.meikapic = (ImageView) convertView.findViewById(R.id.hpitem_meikapic);
				holder.piccontent = (TextView) convertView.findViewById(R.id.hpitem_content);
				holder.placed = (TextView) convertView.findViewById(R.id.hpitem_placed);
				holder.zan = (ImageView) convertView.findViewById(R.id.zan_btn01);
				holder.zanshu = (TextView) convertView.findViewById(R.id.hpitem_zanshu);
				holder.ping = (ImageView) convertView.findViewById(R.id.pinglun_btn01);
				holder.pinglunshu = (TextView) convertView.findViewById(R.id.hpitem_pinglunshu);
				holder.photo = (ImageView) convertView.findViewById(R.id.hpitem_photo);
				holder.name = (TextView) convertView.findViewById(R.id.hpitem_name);
				holder.relfriends = (TextView) convertView.findViewById(R.id.hpitem_relfriends);

				holder.share = (ImageView) convertView.findViewById(R.id.share_btn01);
				holder.sendmsg = (ImageView) convertView.findViewById(R.id.hp_sendmsg);
				// 存tag
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
		}
		// Exactly one of holder and holderm is non-null, matching the branch taken above.
		// A missing map key throws NullPointerException on toString, and a non-numeric "has_zan"
		// throws NumberFormatException. Both are caught here, so the row comes back partly bound
		// instead of crashing the list.
		try {
			if (map.get("extendflg") != null && "1".equals(map.get("extendflg").toString())) {
				getextendview(map.get("extend").toString(), holderm, position);
			} else {
				// Captures the position in a final local so the click listeners below can use it.
				final int itemId = position;

				result = null;
				headbm = null;
				FrameLayout.LayoutParams layoutParam = null;

				int imagewidth = Env.MOBILE_WIDTH_PIXEL;
				// The picture is a square as wide as the screen: on a 1080-pixel-wide screen it is
				// 1080×1080.
				layoutParam = new FrameLayout.LayoutParams(imagewidth, imagewidth);

				holder.meikapic.setLayoutParams(layoutParam);
				// Placeholders are set first so a recycled row does not show the previous post's
				// images while the new ones load.
				holder.meikapic.setImageResource(R.drawable.predefault);

				holder.photo.setImageResource(R.drawable.head_pic);
				holder.piccontent.setText(map.get("piccontent").toString());

				String placed = "";
				// Both checks test for a non-empty string. The parts are joined with no separator:
				// "A" and "B" give "AB", and if either is empty the other stands alone.
				if (!"".equals(map.get("placed1").toString()) && map.get("placed1").toString().length() > 0) {
					placed = map.get("placed1").toString();
				}
				if (!"".equals(map.get("placed2").toString()) && map.get("placed2").toString().length() > 0) {
					placed = placed + map.get("placed2").toString();
				}

				holder.placed.setText(placed);
				holder.zanshu.setText(map.get("zanshu").toString());
				holder.pinglunshu.setText(map.get("pinglunshu").toString());
				holder.name.setText(map.get("name").toString());
				// Cleared before the optional value is applied, so a recycled row does not keep
				// the previous post's friend text.
				holder.relfriends.setText("");
				if (map.get("relfriends") != null && !"".equals(map.get("relfriends").toString())) {
					holder.relfriends.setText(map.get("relfriends").toString());
				}
				// 点赞flg
				if (Integer.parseInt(map.get("has_zan").toString()) == 1) {
					holder.zan.setImageResource(R.drawable.like_down);
				} else {
					holder.zan.setImageResource(R.drawable.like);
				}

				// meikapic
				String imageUrl = map.get("meikapic").toString();
				// The tag is set before loading so the async callback's findViewWithTag finds this
				// view only while it still shows this URL. A row rebound to another URL is
				// skipped.
				holder.meikapic.setTag(imageUrl);
				result = getBitmapFromUrl(imageUrl);

				if (result != null) {
					holder.meikapic.setImageBitmap(result);
				} else {
					// A non-null return is shown at once. Otherwise the picture arrives later
					// through the callback.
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
						holder.meikapic.setImageBitmap(result);
					}

				}
				holder.meikapic.setScaleType(ImageView.ScaleType.FIT_XY);

				if (result != null) {
					// Clearing the shared field stops it from holding the bitmap after the row is
					// bound.
					result = null;
				}

				String photoUrl = map.get("photo").toString();
				holder.photo.setTag(photoUrl);
				headbm = getBitmapFromUrl(photoUrl);
				if (headbm != null) {
					holder.photo.setImageBitmap(headbm);
				} else {
					// Same cache-then-async path as the picture. The avatar falls back to head_pic
					// when neither returns a bitmap right away.
					headbm = asyncImageLoader.loadBitmap(photoUrl, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap headbm, String photoUrl) {
							ImageView imageViewByTag = (ImageView) listview.findViewWithTag(photoUrl);
							if (imageViewByTag != null && headbm != null) {
								imageViewByTag.setImageBitmap(headbm);
							}
						}
					});
					if (headbm != null) {
						holder.photo.setImageBitmap(headbm);
					} else {
						holder.photo.setImageResource(R.drawable.head_pic);
					}
				}

				holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (headbm != null) {
					headbm = null;
				}

				// Assumes the hosting activity is homepageActivity; the cast fails on click
				// otherwise.
				holder.zan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((homepageActivity) activity).homeZanKa(itemId, map);
					}
				});
				holder.sendmsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Compares the logged-in user id as a string with the post's owner. A
						// match shows a short toast instead of opening a chat with oneself.
						if (!String.valueOf(Config.userid).equals(map.get("kauserid").toString())) {
							Intent in = new Intent(activity, ChatActivity.class);
							in.putExtra("userId", map.get("kauserid").toString());
							in.putExtra("username", map.get("name").toString());
							in.putExtra("userpic", map.get("photo").toString());
							in.putExtra("pic", map.get("meikapic").toString());
							activity.startActivity(in);
						} else {
							Toast.makeText(activity, "不能跟自己聊天...", Toast.LENGTH_SHORT).show();
						}
					}
				});

				holder.ping.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(activity, KagetDetailActivity.class);
						in.putExtra("kaid", map.get("kaid").toString());
						in.putExtra("kauserid", map.get("kauserid").toString());
						in.putExtra("backflg", "0");
						// Records the row position in a static field before starting the detail
						// screen, so the result handler can tell which row to update.
						Kachange.kaposition = itemId;
						activity.startActivityForResult(in, EDIT_KA_FLG);

					}
				});
				holder.share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(activity, MyShareActivity.class);
						in.putExtra("kaid", map.get("kaid").toString());
						in.putExtra("kauserid", map.get("kauserid").toString());
						activity.startActivity(in);

					}
				});
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return convertView;
	}

	public static class Holder {
		ImageView photo;
		TextView name;
		TextView relfriends;

		ImageView meikapic;
		TextView piccontent;
		TextView placed;
		ImageView zan;
		TextView zanshu;
		TextView pinglunshu;

		ImageView ping;
		ImageView share;
		ImageView sendmsg;
	}

	public static class HolderM {
		TextView txtfoot;
		TextView btnfoot;
	}

	/**
	 * Reads content, type and button from the extend JSON. A missing key throws JSONException
	 * before the listener is attached, and the exception is only printed.
	 */
	private void getextendview(String extend, HolderM holderm, final int itemId) {
		try {
			JSONObject extendjson = new JSONObject(extend);
			holderm.txtfoot.setText(extendjson.getString("content"));
			final String type = extendjson.getString("type");
			holderm.btnfoot.setText(extendjson.getString("button"));
			holderm.btnfoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "1" opens the status list, "2" the contacts screen and "3" the friend menu.
					// "99" and every other type call homeknow with the row position.
					if ("1".equals(type)) {
						Intent in = new Intent((homepageActivity) activity, StatusInfoListActivity.class);
						activity.startActivity(in);
					} else if ("2".equals(type)) {
						Intent in = new Intent((homepageActivity) activity, FriendContactsActivity.class);
						activity.startActivity(in);
					} else if ("3".equals(type)) {
						Intent in = new Intent((homepageActivity) activity, FriendMenuActivity.class);
						activity.startActivity(in);
					} else if ("99".equals(type)) {
						((homepageActivity) activity).homeknow(itemId);
					} else {
						((homepageActivity) activity).homeknow(itemId);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new ImageFileCache on each call and turns any exception into null, so callers fall
	 * through to the async loader.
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
