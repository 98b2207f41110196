/*
 * Fills one post's detail view from a Kadetailinfo bean; despite its name it is not a list
 * adapter. setAdapter must be called after the view containing these ids has been inflated. It
 * looks up the child views, writes the text fields and like icon, then loads the avatar and the
 * main picture. Each image comes from the file cache first and from AsyncImageLoader otherwise.
 * The main picture is resized to a screen-width square only once a bitmap is actually shown.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorvodex.activity.R;
import cn.dorvodex.bean.Kadetailinfo;
import cn.dorvodex.config.Env;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

public class KadetailAdapter {

	private Activity activity;
	private Kadetailinfo kadetailinfo;
	private AsyncImageLoader asyncImageLoader;
	// 用户头像
	private ImageView imguserphoto;
	// 买咖图片
	private ImageView imgmeikapic;
	// 赞flg
	private ImageView imgzan;
	private TextView txtpubname;
	private TextView txtpubtag;
	private TextView txtcontent;
	private TextView txtaddr;
	private TextView txtzanshu;
	private TextView txtpinglunshu;
	View view;
	Bitmap result = null;

	/**
	 * Only stores references; no child views are looked up until setAdapter runs.
	 */
	public KadetailAdapter(Activity activity, Kadetailinfo kadetailinfo, View view) {

		this.activity = activity;
		this.kadetailinfo = kadetailinfo;
		asyncImageLoader = new AsyncImageLoader();
		this.view = view;

	}

	public void setAdapter() {

		imguserphoto = (ImageView) view.findViewById(R.id.kadetail_photo01);
		imgmeikapic = (ImageView) view.findViewById(R.id.kadetail_meikapic);
		imgzan = (ImageView) view.findViewById(R.id.kadetail_zan_btn01);
		txtpubname = (TextView) view.findViewById(R.id.kadetail_name);
		txtpubtag = (TextView) view.findViewById(R.id.kadetail_tag);
		txtcontent = (TextView) view.findViewById(R.id.kadetail_content);
		txtaddr = (TextView) view.findViewById(R.id.kadetail_addr);
		txtzanshu = (TextView) view.findViewById(R.id.kadetail_zanshu);
		txtpinglunshu = (TextView) view.findViewById(R.id.kadetail_pinglunshu);

		imguserphoto.setImageResource(R.drawable.predefault);
		txtpubname.setText(kadetailinfo.getUsername());
		txtpubtag.setText(kadetailinfo.getTag());
		txtcontent.setText(kadetailinfo.getContent());
		// The two address levels are joined with one space: "A" and "B" give "A B".
		txtaddr.setText(kadetailinfo.getAddrlevel1name() + " " + kadetailinfo.getAddrlevel2name());
		txtzanshu.setText(String.valueOf(kadetailinfo.getZancount()));
		// A haszan of 1 shows the pressed gray like icon; any other value shows the plain gray
		// one.
		if (kadetailinfo.getHaszan() == 1) {
			imgzan.setImageResource(R.drawable.like_gray_down);
		} else {
			imgzan.setImageResource(R.drawable.like_gray);
		}
		txtpinglunshu.setText(String.valueOf(kadetailinfo.getPingcount()));

		// userpic
		// 设置头像
		String imageUrl = kadetailinfo.getUserpic();
		// This local variable shadows the result field, which this method never uses.
		Bitmap result = getBitmapFromUrl(imageUrl);

		if (result != null) {
			imguserphoto.setImageBitmap(result);

		} else {
			// The tag is set only on the async path. The callback searches imguserphoto itself
			// (and any children) for that tag.
			imguserphoto.setTag(imageUrl);
			result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) imguserphoto.findViewWithTag(imageUrl);
					if (imageViewByTag != null && bitmap != null) {
						imageViewByTag.setImageBitmap(bitmap);
					}
				}
			});

			if (result != null) {
				imguserphoto.setImageBitmap(result);

			}
		}

		// meikapic
		imageUrl = kadetailinfo.getPic();
		result = getBitmapFromUrl(imageUrl);

		if (result != null) {
			imgmeikapic.setImageBitmap(result);
			// setScaleType runs on each of the three paths that shows a bitmap: from the cache,
			// from an immediate loader return, or from the callback.
			setScaleType();
		} else {
			imgmeikapic.setTag(imageUrl);
			result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) imgmeikapic.findViewWithTag(imageUrl);
					// A failed load (null bitmap) keeps the picture and its layout.
					if (imageViewByTag != null && bitmap != null) {
						imageViewByTag.setImageBitmap(bitmap);
						setScaleType();
					}
				}
			});

			if (result != null) {
				imgmeikapic.setImageBitmap(result);
				setScaleType();

			}
		}

	}

	/** 设定缩放样式 */
	private void setScaleType() {
		// 设定显示内容

		int imagewidth = Env.MOBILE_WIDTH_PIXEL;
		LinearLayout.LayoutParams layoutParam = null;
		// A square as wide as the screen: a 1080-pixel-wide screen gives 1080×1080, and FIT_XY
		// stretches the bitmap to fill it.
		layoutParam = new LinearLayout.LayoutParams(imagewidth, imagewidth);
		imgmeikapic.setLayoutParams(layoutParam);
		imgmeikapic.setScaleType(ImageView.ScaleType.FIT_XY);

	}

	/**
	 * Any exception from the file cache becomes null, which sends the caller to the async loader.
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
