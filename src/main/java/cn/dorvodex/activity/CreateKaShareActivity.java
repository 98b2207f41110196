/*
 * Loads one card's details from the server by kaid and kauserid, then lets the user share it to
 * WeChat, WeChat Moments or QQ through the Umeng social SDK, or copy its link. onCreate starts
 * getKaInfoTask, whose background step fills ka. Then onPostExecute, back on the UI thread, sets
 * the share flag and registers the platforms and share content, both of which read ka. shareKa
 * ignores taps until that flag is set. Both the top-right button and the back key open
 * homepageActivity instead of returning to the previous screen.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.dorvodex.bean.Kadetailinfo;
import cn.dorvodex.config.Config;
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

public class CreateKaShareActivity extends Activity{

    private String TAG = "CreateKaShareActivity";
    private Context context;
    private View goback;
    private String mResult, kaid, kauserid;
    private post mPost;
    private Kadetailinfo ka;
    /**
     * Set only in onPostExecute once ka is loaded; while false, every shareKa tap does nothing.
     */
    private boolean share = false;
    /**
     * This single controller receives the content from setShareContent and is the one performShare
     * posts through.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_ka_share);

        goback = findViewById(R.id.iconright);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateKaShareActivity.this, homepageActivity.class);
                startActivity(intent);
                finish();
            }
        });

        kaid = getIntent().getStringExtra("kaid");
        kauserid = getIntent().getStringExtra("kauserid");
        // The application context is later used to reach the clipboard service in shareKa.
        context = getApplicationContext();

        new getKaInfoTask().execute();
    }

    /**
     * @功能描述 :配置分享平台参数
     */
    private void configPlatforms() {
        // 添加QQ平台
        addQQQPlatform();
        // 添加微信、微信朋友圈平台
        addWXPlatform();
    }

    /**
     * @功能描述 : 添加QQ分享
     */
    private void addQQQPlatform() {
        // Reads ka's link, so it may only run after the fetch has filled ka, which is why
        // configPlatforms is called from onPostExecute.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, Config.qqAppId, Config.qqAppKey);
        qqSsoHandler.setTargetUrl(ka.getUrl());
        qqSsoHandler.addToSocialSDK();
    }

    /**
     * @功能描述 : 添加微信平台分享
     */
    private void addWXPlatform() {
        UMWXHandler wxHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, Config.wxAppId, Config.wxAppSecret);
        // A second handler with the same credentials is flagged for Moments, so plain WeChat and
        // Moments are registered separately.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * @功能描述 : 设置分享内容
     */
    private void setShareContent() {
        // The same image, title, text and link from ka go into each of the three content objects,
        // so the shared card reads alike on every platform.
        UMImage urlImage = new UMImage(CreateKaShareActivity.this, ka.getPic());
        // 支持QQ
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareContent(ka.getContent());
        qqShareContent.setTitle("美约美卡推荐");
        qqShareContent.setShareImage(urlImage);
        qqShareContent.setTargetUrl(ka.getUrl());
        mController.setShareMedia(qqShareContent);
        // 支持微信
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(ka.getContent());
        weixinContent.setTitle("美约美卡推荐");
        weixinContent.setTargetUrl(ka.getUrl());
        weixinContent.setShareMedia(urlImage);
        mController.setShareMedia(weixinContent);
        // 支持微信朋友圈
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(ka.getContent());
        circleMedia.setTitle("美约美卡推荐");
        circleMedia.setShareImage(urlImage);
        circleMedia.setTargetUrl(ka.getUrl());
        mController.setShareMedia(circleMedia);
    }

    /**
     * Ids outside the four cases fall through the switch with no effect.
     */
    public void shareKa(View v) {
        if (share) {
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
                    // Copying the link needs no platform setup, but it is still gated by share
                    // because ka is null until the fetch succeeds.
                    ClipboardManager cmb = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(ka.getUrl());
                    Toast.makeText(this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * @功能描述 :　执行友盟分享
     * @param platform 选择平台
     */
    private void performShare(SHARE_MEDIA platform) {
        mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                String showText = "";
                if (platform == SHARE_MEDIA.WEIXIN) {
                    showText = "微信";
                } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    showText = "朋友圈";
                } else if (platform == SHARE_MEDIA.QQ) {
                    showText = "QQ";
                }
                // Only code 200 counts as success. The label stays empty for any other platform;
                // for example, a failed QQ share shows "QQ" followed by the failure text.
                if (eCode == 200) {
                    showText += "分享成功";
                } else {
                    showText += "分享失败";
                }
                Toast.makeText(CreateKaShareActivity.this, showText, Toast.LENGTH_SHORT).show();
                // The screen closes after every share attempt, whether it succeeded or not.
                CreateKaShareActivity.this.finish();
            }
        });
    }

    /**
     * Runs the request off the UI thread and writes its outcome into the activity's ka field and
     * its own errorlog, which onPostExecute reads afterwards.
     */
    private class getKaInfoTask extends AsyncTask<Void, Void, Void> {

        private String errorlog = "";

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String[] keys = {"kaid", "kauserid"};
                String[] values = {kaid, kauserid};
                // Both parameters are marked for signing.
                String[] needSign = {"true", "true"};
                mPost = new post(keys, values, needSign, Config.GET_KA_URL);
                // 拼接请求数据，得到请求URL
                mPost.doPostUrl();
                // 发送请求
                mResult = mPost.doPost();
                JSONObject dataJson = new JSONObject(mResult);
                // getString throws when the reply has no "status" key, and that case lands in the
                // general catch below with the network message.
                String status = dataJson.getString("status");
                // A non-success status is turned into a message for onPostExecute. A failed
                // request or a malformed reply gives the network failure text, leaving ka null.
                if (status != null && status.length() > 0) {
                    if (status.equals(Config.SUCCESS)) {
                        JSONObject object = dataJson.getJSONObject("data");
                        if (object != null) {
                            ka = new Kadetailinfo();
                            ka.setKaid(object.getInt("kaid"));
                            ka.setUserid(object.getInt("userid"));
                            ka.setUsername(object.getString("username"));
                            ka.setContent(object.getString("content"));
                            ka.setPic(object.getString("pic"));
                            ka.setUrl(object.getString("url"));
                        }
                    } else {
                        // Server status codes are turned into display text here; onPostExecute
                        // shows it as a toast.
                        errorlog = Utils.getStatusStr(status);
                    }
                } else {
                    Log.d(TAG, "return status null");
                }
            } catch (ParseException e) {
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
            if (errorlog != null && errorlog.length() > 0) {
                Toast.makeText(CreateKaShareActivity.this, errorlog, Toast.LENGTH_SHORT).show();
            }
            // 未取到卡片信息时不开启分享
            if (ka == null) {
                return;
            }
            // Setup happens only here, after ka is known to be non-null, because both following
            // calls dereference it.
            share = true;
            configPlatforms();
            setShareContent();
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
            // Back leads to homepageActivity rather than the previous screen, the same as the
            // top-right button.
            Intent intent = new Intent(this, homepageActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
