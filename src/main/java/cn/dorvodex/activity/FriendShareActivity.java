/*
 * Shows a share screen that sends a fixed recommendation text, title and link to WeChat friends,
 * WeChat Moments or QQ through the Umeng social SDK, or copies the link to the clipboard. onCreate
 * sizes the top image, registers the QQ and WeChat handlers with the keys from Config and sets
 * each platform's share content on mController, all before any button can call performShare. A
 * completed share shows a result toast and closes the screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class FriendShareActivity extends Activity{
	private ImageView sharetop;
	/**
	 * One social service per activity instance; the content set in setShareContent and the shares
	 * in performShare all go through it.
	 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * Application context, used only to reach the clipboard service.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_share);
		sharetop = (ImageView)findViewById(R.id.sharetop);
		// Image height is Env.MOBILE_HEIGHT_PIXIEL minus Utils.dip2px(this, 220); if those are
		// 1920 and 660, the image is 1260 pixels tall and full width.
		int layheight = Env.MOBILE_HEIGHT_PIXIEL - Utils.dip2px(this, 220);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, layheight);
		params.leftMargin=0;
		sharetop.setLayoutParams(params);
		
		context = this.getApplicationContext();
		configPlatforms();
		setShareContent();
	}
	
	public void closeClick(View v){
		finish();
	}
	
	private void configPlatforms() {
		addQQQPlatform();
		addWXPlatform();
	}

	private void addQQQPlatform() {
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, 
		Config.qqAppId, Config.qqAppKey);
		qqSsoHandler.setTargetUrl("http://www.sample-app.example");
		qqSsoHandler.addToSocialSDK();
	}
	
	/**
	 * Registers two WeChat handlers with the same credentials; the second is switched to Moments
	 * with setToCircle(true), so both the friends and Moments targets are set up.
	 */
	private void addWXPlatform() {
		UMWXHandler wxHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
		wxHandler.addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * Each platform gets its own content object with the same text, title and link; the QQ content
	 * has no image.
	 */
	private void setShareContent() {
		
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(Config.shareContent);
		qqShareContent.setTitle("美约美卡推荐");
		qqShareContent.setShareImage(null);
		qqShareContent.setTargetUrl("http://www.sample-app.example");
		mController.setShareMedia(qqShareContent);
		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享文字
		weixinContent.setShareContent(Config.shareContent);
		// 设置title
		weixinContent.setTitle("美约美卡推荐");
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl("http://www.sample-app.example");
		mController.setShareMedia(weixinContent);
		// 设置朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(Config.shareContent);
		//设置朋友圈title
		circleMedia.setTitle("美约美卡推荐");
		circleMedia.setTargetUrl("http://www.sample-app.example");
		mController.setShareMedia(circleMedia);
	}
	
	/**
	 * Maps the four buttons to a share target; the link button copies the URL instead and leaves
	 * the screen open.
	 */
	public void shareKa(View v){
		switch(v.getId()){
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
				ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
		        cmb.setText("http://www.sample-app.example");
		        Toast.makeText(this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
		        break;
		}
	}
	
	/**
	 * onComplete builds the toast from a platform label plus success or failure; WEIXIN with code
	 * 200 gives 微信分享成功, and any other code gives 微信分享失败. The activity finishes after every
	 * completed share, successful or not.
	 */
	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				String showText = "";
				if(platform == SHARE_MEDIA.WEIXIN) {
					showText = "微信";
				} else if(platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
					showText = "朋友圈";
				} else if(platform == SHARE_MEDIA.QQ) {
					showText =	"QQ";
				}

				if (eCode == 200) {
					showText += "分享成功";
				} else {
					showText += "分享失败";
				}

				Toast.makeText(FriendShareActivity.this,showText,Toast.LENGTH_SHORT).show();
				FriendShareActivity.this.finish();
			}
		});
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
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
