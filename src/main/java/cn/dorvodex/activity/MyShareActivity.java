/*
 * Loads one item's share data from Config.GET_KA_URL using the kaid and kauserid extras, then lets
 * the user share it to WeChat, WeChat Moments or QQ, or copy its link. onCreate sizes the top
 * image to the screen and starts getKaInfoTask. Only when that task fills ka does its
 * onPostExecute register the platform handlers and share content and set the share flag. shareKa
 * ignores taps until the flag is set, so nothing happens during loading or after a failed load. A
 * completed share shows a result toast and closes the screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.dorvodex.bean.Kadetailinfo;
import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.ParseException;

import org.json.JSONObject;

public class MyShareActivity extends Activity {
	private String TAG="MyShareActivity";
	/**
	 * Filled only by getKaInfoTask after a success response that has a data object; it stays null
	 * otherwise.
	 */
	private Kadetailinfo ka;
	/**
	 * Single controller that receives the per-platform share content once loading finishes.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private ImageView sharetop;
	/**
	 * Set to true only after ka is loaded and the platforms are configured; shareKa checks it
	 * before doing anything.
	 */
	private boolean share=false;
	private post mPost;
	private String mResult;
	private String kaid;
	private String kauserid;
	/**
	 * The application context, used here only to reach the clipboard service.
	 */
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		sharetop = (ImageView)findViewById(R.id.sharetop);
		// Image height is Env.MOBILE_HEIGHT_PIXIEL minus Utils.dip2px(180); for example, if these
		// are 1920 and 540, the image is 1380 px tall and the remaining height is left for the
		// rest of the layout.
		int layheight = Env.MOBILE_HEIGHT_PIXIEL - Utils.dip2px(this,180.0f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, layheight);
		params.leftMargin = 0;
		sharetop.setLayoutParams(params);
		// Both ids are read before the task starts because doInBackground sends them as request
		// values.
		kaid = getIntent().getStringExtra("kaid");
    	kauserid = getIntent().getStringExtra("kauserid");
    	context = getApplicationContext();
    	new getKaInfoTask().execute();
	}
	public void closeClick(View v){
		this.finish();
	}
	/**
	 * Needs ka already loaded, because the QQ handler takes its target URL from it.
	 */
	private void configPlatforms() {
		addQQQPlatform();
		addWXPlatform();
	}
	private void addQQQPlatform() {
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, Config.qqAppId, Config.qqAppKey);
        qqSsoHandler.setTargetUrl(ka.getUrl());
        qqSsoHandler.addToSocialSDK();	
    }
	private void addWXPlatform() {
		UMWXHandler wxHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
        wxHandler.addToSocialSDK();
        // A second handler with the same credentials is switched to Circle mode, so both chat and
        // Moments targets are registered.
        UMWXHandler wxCircleHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
	}
	/**
	 * Builds one content object per platform, each carrying the same text, fixed title, image and
	 * link taken from ka, and sets each on the controller in turn.
	 */
	private void setShareContent() {
		UMImage urlImage = new UMImage(this, ka.getPic());
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(ka.getContent());
		qqShareContent.setTitle("美约美卡推荐");
        qqShareContent.setShareImage(urlImage);
        qqShareContent.setTargetUrl(ka.getUrl());
        mController.setShareMedia(qqShareContent);
        
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(ka.getContent());
        weixinContent.setTitle("美约美卡推荐");
        weixinContent.setTargetUrl(ka.getUrl());
        weixinContent.setShareMedia(urlImage);
        mController.setShareMedia(weixinContent);
        
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(ka.getContent());
        circleMedia.setTitle("美约美卡推荐");
        circleMedia.setShareImage(urlImage);
        circleMedia.setTargetUrl(ka.getUrl());
        mController.setShareMedia(circleMedia);
	}
	/**
	 * Dispatches by view id and does nothing until share is true; the link option copies ka's URL
	 * to the clipboard instead of posting.
	 */
	public void shareKa(View v) {
		if(share){
			switch (v.getId()) {
	        case R.id.weixin:
	        	performShare(SHARE_MEDIA.WEIXIN);
	            break;
	        case R.id.haoyouquan:
	        	performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
	            break;
	        case R.id.qq:
	        	performShare(SHARE_MEDIA.QQ);
	            break;
	        case R.id.lianjie:
	        	ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
	        	cmb.setText(ka.getUrl());
	        	Toast.makeText(MyShareActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
	            break;
	        default:
	            break;
	    }
		}
	}
	/**
	 * The listener's onComplete shows a toast and closes the activity whatever the outcome, so
	 * each visit allows one share.
	 */
	private void performShare(SHARE_MEDIA platform) {
        mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// The platform label is prefixed to the status text; an unlisted platform leaves
				// it empty, so only the status text shows.
				String showText = "";
				if (platform == SHARE_MEDIA.WEIXIN) {
					showText = "微信";
		        }else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
		        	showText = "朋友圈";
		        }else if (platform == SHARE_MEDIA.QQ) {
		        	showText = "QQ";
		        }
				// eCode 200 counts as success and any other code as failure; for example, WEIXIN
				// with 200 produces 微信分享成功.
				if (eCode == 200) {
		            showText += "分享成功";
		        } else {
		            showText += "分享失败";
		        }
				Toast.makeText(MyShareActivity.this, showText, Toast.LENGTH_SHORT).show();
				MyShareActivity.this.finish();
			}
		});
    }
	/**
	 * Results go into the outer ka field rather than the return value, which is always null.
	 */
	private class getKaInfoTask extends AsyncTask<Void, Void, Void>{
		private String errorlog= "";
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				String[] mKeys = new String[]{"kaid","kauserid"};
				String[] mValues = new String[]{kaid,kauserid};
				// Both parameters are marked "true" in the encoding array given to post.
				String[] mEncoded = new String[]{"true","true"};
				mPost = new post(mKeys, mValues, mEncoded, Config.GET_KA_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				// A missing "status" or "data" key throws and is reported as the network-failure
				// message, leaving ka null.
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status"); 
				if(status!=null&&status.length()>0){
					if(status.equals(Config.SUCCESS)){
						JSONObject object = dataJson.getJSONObject("data");
						if(object!=null){
							ka = new Kadetailinfo();
							// If getInt fails here, ka is already allocated, so a partly filled ka
							// remains and onPostExecute still enables sharing.
							ka.setKaid(object.getInt("kaid"));
							ka.setUserid(object.getInt("userid"));
							ka.setUsername(object.getString("username"));
							ka.setContent(object.getString("content"));
							ka.setPic(object.getString("pic"));
							ka.setUrl(object.getString("url"));
						}
					}else{
						errorlog = Utils.getStatusStr(status);	
					}
				}else{
					Log.d(TAG, "return status null");
				}
			} catch (ParseException e) {
				// A ParseException leaves errorlog empty, so no toast appears.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				errorlog = "找不到网络了";
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(errorlog!=null&&errorlog.length()>0)
				Toast.makeText(MyShareActivity.this, errorlog, Toast.LENGTH_SHORT).show();
			// sharing needs the loaded card info
			if(ka!=null){
				// Both onPostExecute and click handlers run on the UI thread, so no shareKa tap
				// can run between setting the flag and configuring the content.
				share = true;
				configPlatforms();
		        setShareContent();
			}
		}
	}
	@Override
	protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	          // Back finishes immediately here, with no double-press confirmation.
	          finish();
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
