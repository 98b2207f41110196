/*
 * Routes a tapped push notification to a screen. On each resume it asks the push SDK for the
 * clicked result and reads the integer "type" from that result's JSON custom content. Type 1 opens
 * the home page, type 2 the notice list and type 3 a URL page; when isRun finds no other task of
 * the app, each type opens the start screen instead. onPause reports the stop back to the SDK,
 * pairing with the start call made in onResume.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.List;

import org.json.JSONObject;

public class MessageReceiverActivity extends Activity{

    //3种信鸽推送方式
    //自定义：信鸽推送的启动画面
    //1：首页
    //2：我的通知 (定义跳转页面)
    //3：内容推送 url
    @Override
    protected void onResume() {
        super.onResume();
        XGPushClickedResult message = XGPushManager.onActivityStarted(this);

        // A null result skips all routing and leaves this activity open.
        if (message != null) {
            try {
                String jsonstr=  message.getCustomContent();
                // Empty or missing custom content returns without calling finish(), so this
                // activity stays on screen.
                if (jsonstr==null||jsonstr.length()==0){
                   return;
                }

                JSONObject obj=new JSONObject(jsonstr);

                Intent intent;
                // A missing "type" gives 0. Like any value other than 1, 2 or 3, it matches no
                // branch and opens nothing.
                int type=obj.optInt("type",0);
                if (type==1){
                 if (isRun()) {
                         intent = new Intent(this, homepageActivity.class);
                      } else {
                         intent = new Intent(this, StartActivity.class);
                   }
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // CLEAR_TOP closes any activities above an existing instance of the target in
                    // its task. finish() then removes this receiver from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if(type==2){

                    if (isRun()) {
                        intent = new Intent(this, MyNoticeActivity.class);
                    } else {
                        intent = new Intent(this, StartActivity.class);
                    }
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else if (type==3){

                    // getString throws when "content" is missing. The catch below logs the error
                    // and no screen is opened.
                    String url=obj.getString("content");
                    String title=message.getTitle();

                    if (isRun()) {
                        intent = new Intent(this, SetSkipActivity.class);
                    } else {
                        intent = new Intent(this, StartActivity.class);
                    }

                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Title and url go onto whichever target was chosen, including StartActivity
                    // when the app is not running.
                    intent.putExtra("title", title);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(this);
    }

    private boolean isRun(){
        ActivityManager manager=(ActivityManager) MyApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isrun=false;
        // Checks up to 1000 tasks. Any task whose base activity class name contains the package
        // string counts as running, except the task this receiver itself started.
        List<ActivityManager.RunningTaskInfo> appList=manager.getRunningTasks(1000);
        for(ActivityManager.RunningTaskInfo running:appList){
            // This is a substring test on the base activity's class name. The loop keeps scanning
            // after a match, but the result stays true.
            if (running.baseActivity.getClassName().indexOf("cn.dorvodex.activity")!=-1
                    && !running.baseActivity.getClassName().equals(MessageReceiverActivity.class.getName())){
                isrun=true;
            }
        }
        return isrun;
    }
}
