/*
 * Runs the SMS verification step of sign-up. It takes a phone number and password from the
 * launching intent, shows the number, and starts a 60-second countdown that locks the resend
 * button. Resend posts the number to the code endpoint and restarts the countdown. Commit posts
 * number, code, password and position to the registration endpoint. On a success status the
 * returned user id goes into Config and the profile-creation screen opens; any other status is
 * shown as a toast.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class VerificationActivity extends Activity {
	private static String TAG = "VerificationActivity";
    /**
     * Last raw response text, overwritten by whichever background task finishes last.
     */
    private String mResult = "";
	private TextView phoneNumberView;
	private EditText verificationCodeView;
	private post mPost;
	private Button timercount;
	private String phoneNumber;
	private String password;
	
    private TimeCount time;
    /**
     * Time of the last Back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long mExitTime;
    
	
	/**
	 * The extras keys written here must match the ones onCreate reads back.
	 */
	public static void startFrom(Context context,String phoneNumber,String passworld) {
		Intent intent = new Intent(context, VerificationActivity.class);		
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("password", passworld);
        context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);
        phoneNumberView = (TextView)findViewById(R.id.phone_number);
        verificationCodeView = (EditText)findViewById(R.id.verification_code);
        timercount = (Button)findViewById(R.id.timercount);
        
        Bundle bundle = getIntent().getExtras();
        phoneNumber = bundle.getString("phoneNumber");
        password = bundle.getString("password");
        
        // The displayed number always carries the +86 prefix; the stored phoneNumber does not.
        phoneNumberView.setText("(+86)"+phoneNumber);
        
        // 60000 ms total with a tick every 1000 ms, so the button stays locked for about a minute
        // after the screen opens.
        time = new TimeCount(60000, 1000);  
        time.start();
	}
	
     public void clickOnCommit(View view) {		
		String verificationCode = verificationCodeView.getText().toString();
    	// isBlank rejects null, empty and whitespace-only input, so no request is sent for them.
    	if(StringUtils.isBlank(verificationCode)) {
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_input_verification_code, Toast.LENGTH_SHORT);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    		return;
    	}
    	
    	// Argument order must match the keys in UserRegUrlTask (mobile, vecode, password,
    	// position); latitude 31.2 and longitude 121.5 give position "31.2x121.5".
    	new UserRegUrlTask().execute(phoneNumber,verificationCode,password,Config.latitude+"x"+Config.longitude);
	}
     
     public void clickOnGetVerificationCode(View view) {
 		new VerificationTask().execute(phoneNumber);
 		
 		//开始读秒
         time = new TimeCount(60000, 1000); 
         // Restarts the lockout; the field now holds this timer, which is the one onDestroy
         // cancels.
         time.start();
 	 }
    
 	/*
 	 * 请求发送验证码
 	 */
 	class VerificationTask extends AsyncTask<String, Void, String>{

 		@Override
 		protected String doInBackground(String... params) {
 			String status = null;
 			try {
 				
 				// keys and boolvalues are parallel by index with params, here one entry for the
 				// phone number.
 				String[] keys =  new String[]{"mobile"};
 				String[] boolvalues =  new String[]{"true"};
 				mPost = new post(keys, params, boolvalues, Config.GET_VCODE_URL);				
 				mPost.doPostUrl();
 				mResult = mPost.doPost();								
 				JSONObject obj = new JSONObject(mResult);	
			        status  = obj.getString("status");				
 			} catch (ParseException e) {
 				e.printStackTrace();
 			} catch (Exception e1) {
 				e1.printStackTrace();
 			}
 			// Null when any exception occurs, including a response without a status field.
 			return status;
 		}
 		
 		protected void onPostExecute(String status) {	
 			if (status != null && status.length() > 0) {
 				// On success nothing more is shown; the countdown already running tells the user a
 				// code was sent.
 				if (status.equals(Config.SUCCESS)) {
 				} else {
 					Toast toast = Toast.makeText(VerificationActivity.this, Utils.getStatusStr(status), Toast.LENGTH_SHORT);
 					toast.show();
 				}
 			} else {
 				Log.d(TAG, "return status null");
 			}
 		}

 	}
 	
 	class UserRegUrlTask extends AsyncTask<String, Void, String>{

 		@Override
 		protected String doInBackground(String... params) {
 			String status = null;
 			try {				
 				String[] keys =  new String[]{"mobile","vecode","password","position"};
 				String[] boolvalues =  new String[]{"true","true","true","true"};
 				mPost = new post(keys, params, boolvalues, Config.USER_REG_URL);				
 				mPost.doPostUrl();
 				mResult = mPost.doPost();										
 		        JSONObject obj = new JSONObject(mResult);
 		        status  = obj.getString("status");
 		               // status is assigned before the data is read, so a missing userid or a
 		               // non-numeric one still returns the success status after the exception is
 		               // caught.
 		               if (status != null && status.length() > 0 && status.equals(Config.SUCCESS)){
 		                      JSONObject data = obj.getJSONObject("data"); 
 		                      String userid = data.getString("userid");   //保存登录用的Id
 		                      // Stored in the static Config field for later screens to use as the
 		                      // login id.
 		                      Config.userid = Integer.parseInt(userid);
 		                }
 				
 			} catch (ParseException e) {
 				e.printStackTrace();
 			} catch (Exception e1) {
 				e1.printStackTrace();
 			}
 			return status;
 		}
 		
 		protected void onPostExecute(String status) {	
 			if (status != null && status.length() > 0) {								
 					if (status.equals(Config.SUCCESS)) {
 		              		Intent intent = new Intent(
 		          					VerificationActivity.this,
 		          					CreatInformationActivity.class);
 		          			startActivity(intent);
 		          			// Finishing removes this screen, so Back from the profile screen does
 		          			// not return here.
 		          			finish();
 					} else {
 						Toast toast = Toast.makeText(VerificationActivity.this, Utils.getStatusStr(status), Toast.LENGTH_SHORT);
 						toast.show();
 					}
 			} else {
 				Log.d(TAG, "return status null");
 			}
 		}

 	}
 	
 	
    /**
     * Inner class so the callbacks can reach timercount and the activity's resources on the UI
     * thread.
     */
    class TimeCount extends CountDownTimer {      
        public TimeCount(long millisInFuture, long countDownInterval) {         
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔       
        }       
        @Override      
        public void onFinish() {//计时完毕时触发          
        	timercount.setClickable(true);
        	timercount.setBackgroundColor(getResources().getColor(
					R.color.headcolor));
        	timercount.setTextColor(getResources().getColor(
					R.drawable.text_white));
            timercount.setText(R.string.get_verification_code);          
        }       
        @Override      
        public void onTick(long millisUntilFinished){//计时过程显示            
        	timercount.setClickable(false);
        	timercount.setBackgroundColor(getResources().getColor(
					R.color.bg));
        	timercount.setTextColor(getResources().getColor(
					R.color.silver));
        	// Integer division gives whole seconds, e.g. 42700 ms remaining shows 42.
        	timercount.setText("重新发送验证码（"+millisUntilFinished /1000+"）");           
        }  
    } 
    
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking; each onResume call is paired with onPause below.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelled before super so no later tick or finish callback touches the button of a
		// destroyed activity.
		time.cancel();
		super.onDestroy();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // Two Back presses within 2000 ms exit: presses at t and t+1500 finish, while t+2500
	        // shows the toast again and resets the timestamp.
	        if ((System.currentTimeMillis() - mExitTime) > 2000) {
	        	Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    		toast.show();
	    		mExitTime = System.currentTimeMillis();
	    		
	        } else {
	            finish();
	        }
	        // Back is consumed in both branches, so the default handler never runs for it.
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	 
}
