/*
 * Handles the WeChat SDK's reply to a share request through the Umeng callback activity base:
 * onResp turns the reply's error code into a short toast and then closes the activity.
 */
package cn.dorvodex.activity.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Any error code other than the three matched below leaves this empty, so an empty toast
        // is shown.
        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "微信分享成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "微信分享取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "微信分享拒绝";
                break;
            default:
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();

        finish();

    }
}
