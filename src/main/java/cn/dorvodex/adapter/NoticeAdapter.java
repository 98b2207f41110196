/*
 * Renders a list of Notice objects, each row showing the sender's avatar and name, a date, either
 * an emoji-converted text body or a like icon depending on the notice type, and either a target
 * picture or target text. Rows use the holder pattern: children are looked up once and kept in a
 * ViewHolder tag. Both images are taken from one shared ImageFileCache if present, otherwise from
 * AsyncImageLoader, whose callback finds the ImageView in `listView` by its URL tag. The fields
 * `result` and `objpicResult` are scratch holders for one bind at a time.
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
import cn.dorvodex.bean.Notice;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.util.FaceConversionUtil;

import java.util.List;

/**
 * @ClassName:NoticeAdapter
 * @Description: 我的提醒适配器
 */
public class NoticeAdapter extends BaseAdapter {
	/**
	 * The application context is used for inflating rows and for the emoji conversion.
	 */
	private Context context;

	private AsyncImageLoader asyncImageLoader;
	private List<Notice> noticeList;
	Bitmap result = null;
	Bitmap objpicResult = null;
	/**
	 * One cache instance serves every row of this adapter, unlike the adapters that create a new
	 * cache per lookup.
	 */
	ImageFileCache fileCache = new ImageFileCache();
	private Activity activity;
	/**
	 * The search root for findViewWithTag in image callbacks; it must be the list that displays
	 * these rows, or downloaded images never reach a view.
	 */
	ListView listView;
	
	private static class ViewHolder {
		ImageView userpic;
		TextView username;
		TextView content;
		ImageView contentzan;
		TextView objcontent;
		View objcontentlay;
		ImageView objpic;
		TextView datetime;
	}

	/**
	 * 
	 * @param act
	 *            所属Activity
	 * @param noticeList
	 *            数据列表
	 * @param lv
	 *            所在列表
	 */
	public NoticeAdapter(Activity act, List<Notice> noticeList, ListView lv) {
		this.activity = act;
		this.context = act.getApplicationContext();
		this.noticeList = noticeList;
		this.listView = lv;
		this.asyncImageLoader = new AsyncImageLoader();
	}

	public int getCount() {
		return noticeList.size();
	}

	public Notice getItem(int position) {
		return noticeList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.mynotice_sub, null);
			viewHolder = new ViewHolder();
			viewHolder.userpic = (ImageView) convertView
					.findViewById(R.id.userpic);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.contentzan = (ImageView) convertView
					.findViewById(R.id.contentzan);
			viewHolder.objcontent = (TextView) convertView
					.findViewById(R.id.objcontent);
			viewHolder.objcontentlay = convertView
					.findViewById(R.id.objcontentlay);
			viewHolder.objpic = (ImageView) convertView
					.findViewById(R.id.objpic);
			viewHolder.datetime = (TextView) convertView
					.findViewById(R.id.datetime);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Notice notice = noticeList.get(position);
		int type = notice.getType();
		// Resetting to the default head picture first keeps a recycled row from showing the
		// previous sender's avatar while the new one loads.
		viewHolder.userpic.setImageResource(R.drawable.head_pic);
		viewHolder.username.setText(notice.getUserName());
		// The conversion runs for every row, though only types 2 and 4 display its result.
		SpannableString spannableString = FaceConversionUtil.getInstace()
				.getExpressionString(context, notice.getContent());
		// Types 1 and 3 show only the like icon, 2 and 4 show the converted text; any other type
		// leaves both views as the recycled row had them.
		switch (type) {
		case 1:
			viewHolder.content.setText("");
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.contentzan.setVisibility(View.VISIBLE);
			break;
		case 2:
			viewHolder.content.setText(spannableString);
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.contentzan.setVisibility(View.GONE);
			break;
		case 3:
			viewHolder.content.setText("");
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.contentzan.setVisibility(View.VISIBLE);
			break;
		case 4:
			viewHolder.content.setText(spannableString);
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.contentzan.setVisibility(View.GONE);
			break;
		}

		viewHolder.datetime.setText(notice.getDatetime());
		// A non-empty picture URL hides the target text block; otherwise the text block shows the
		// notice's target content and the picture is hidden.
		if (notice.getObjpic() != null && notice.getObjpic().length() != 0) {
			viewHolder.objpic.setVisibility(View.VISIBLE);
			viewHolder.objcontentlay.setVisibility(View.GONE);
			viewHolder.objcontent.setText("");
		} else {
			viewHolder.objcontentlay.setVisibility(View.VISIBLE);
			viewHolder.objpic.setVisibility(View.GONE);
			viewHolder.objcontent.setText(notice.getObjcontent());
		}

		try {

				String userpic = notice.getUserpic();
				viewHolder.userpic.setTag(userpic);
				result = fileCache.getImageFile(userpic);
				if (result != null) {
					viewHolder.userpic.setImageBitmap(result);
				} else {
					// 如果本地还没缓存过该图片，则从网络获取
					result = asyncImageLoader.loadBitmap(userpic,
							new AsyncImageLoader.ImageCallback() {

								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null && imageBitmap != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
									}
								}

							});// 这里我设置了自己实现的接口回调

					if (result != null) {
						viewHolder.userpic.setImageBitmap(result);
					}
				}

				if (result != null) {
					result = null;
				}
				
				String objpic = notice.getObjpic();
				// This repeats the visibility choice above and additionally tags the picture view
				// with its URL so the download callback can find it.
				if (objpic != null && objpic.length() > 0) {
					viewHolder.objcontent.setVisibility(View.GONE);
					viewHolder.objpic.setVisibility(View.VISIBLE);
					viewHolder.objpic.setTag(objpic);
					objpicResult = fileCache.getImageFile(objpic);

					if (objpicResult != null) {
						viewHolder.objpic.setImageBitmap(objpicResult);
					} else {
						// 如果本地还没缓存过该图片，则从网络获取
						viewHolder.objpic.setImageDrawable(null);
						objpicResult = asyncImageLoader.loadBitmap(objpic,
								new AsyncImageLoader.ImageCallback() {

									public void imageLoaded(Bitmap imageBitmap,
											String picUrl) {
										ImageView imageViewByTag = (ImageView) listView
												.findViewWithTag(picUrl);
										if (imageViewByTag != null && imageBitmap != null) {
											imageViewByTag
													.setImageBitmap(imageBitmap);
										}
									}

								});// 这里我设置了自己实现的接口回调

						if (objpicResult != null) {
							viewHolder.objpic.setImageBitmap(objpicResult);
						}
					}
					// The picture is stretched to fill its view regardless of its aspect ratio.
					viewHolder.objpic.setScaleType(ImageView.ScaleType.FIT_XY);
					if (objpicResult != null) {
						objpicResult = null;
					}

				}

			} catch (Exception e) {
			// On any exception the stack trace is printed and the row is returned with whatever
			// was bound before the failure.
			e.printStackTrace();
		}

		return convertView;
	}

}
