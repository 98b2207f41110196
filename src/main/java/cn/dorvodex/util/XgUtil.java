/*
 * Starts or stops push notifications with the Tencent XG SDK according to a stored preference read
 * through FileService. Only the exact string "false" unregisters. Any other value, including an
 * empty or missing one, registers the current user id and starts the push service. Exceptions are
 * printed, not thrown.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.content.Intent;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

public class XgUtil {

    public static void startXgService(Context context){
            XGPushConfig.enableDebug(context, false);
            try {
                FileService fileService = new FileService();
                String isReceive = fileService.read(Config.MSG_PUSH_INFO);
                if(isReceive!=null&&isReceive.length()>0&&isReceive.equals("false")) {
                    XGPushManager.unregisterPush(context);
                } else {
                    XGPushManager.registerPush(context, Config.userid + "");
                    Intent service = new Intent(context, XGPushService.class);
                    context.startService(service);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
