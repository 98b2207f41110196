/*
 * Splash screen that shows a start image for three seconds, then opens homepageActivity when a
 * user id was restored from the saved login file, or MainActivity when none was. onCreate restores
 * user fields into Config, stores screen size and device id in Env, creates storage folders and
 * starts location updates. When online it chains two background tasks: the version request fills
 * Env.HOME_VERSION, then setStartPicTask downloads new start-image data only if that version
 * differs from the one saved locally. Each location fix stores coordinates in Config and, for a
 * logged-in user, posts them to the server, which also runs setStartPicTask again.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dorvodex.bean.StartPic;
import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;
import cn.dorvodex.image.FileService;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.image.SaveImg;
import cn.dorvodex.net.post;
import cn.dorvodex.util.DateUtil;
import cn.dorvodex.util.FaceConversionUtil;
import cn.dorvodex.util.NetUtil;
import cn.dorvodex.util.Utils;
import cn.dorvodex.util.XgUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends Activity {
	private static String TAG = "StartActivity";
	/**
	 * Shared by UserUpdateTask, VersionTask and setStartPicTask; each assigns a new request here
	 * before reading the reply into mResult.
	 */
	private post mPost;
	private String mResult = "";
	private ImageView first;             //首页图片
	private ImageFileCache fileCache = new ImageFileCache();
	private FileService mFileService = new FileService();
	
	public LocationClient mLocationClient = null;
	public MyLocationListener mMyLocationListener;
	
	/**
	 * Time of the last back press; it starts at 0, so the first press always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Holds the delayed navigation so onDestroy can cancel it if it has not fired yet.
	 */
	private Timer timer;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);
		first = (ImageView) findViewById(R.id.first);
		
		//开启收集应用使用情况
		CrashHandler crashHandler = CrashHandler.getInstance();
	    crashHandler.init(getApplicationContext());
	    MobclickAgent.updateOnlineConfig(this);
	    MobclickAgent.setDebugMode(false);
	    
	    //初始化百度定位
	    mLocationClient = new LocationClient(this);
	    mMyLocationListener = new MyLocationListener();
	    mLocationClient.registerLocationListener( mMyLocationListener );
	    InitLocation();
		mLocationClient.requestLocation();
		mLocationClient.start();
        
		initView();
		// Must run before the Config.userid checks below, because it is what fills Config.userid
		// from the saved login data.
		initUserInfo();
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    Env.MOBILE_WIDTH_PIXEL = dm.widthPixels;
	    Env.MOBILE_HEIGHT_PIXIEL = dm.heightPixels;
	    getANDROID_ID();
	    
	    mkdirs();
	    
	    Env.MOBILE_KEY = Env.getKey();
	    
	    // Without a network the version task is skipped, so setStartPicTask can then only be
	    // reached through UserUpdateTask after a location fix.
	    if (NetUtil.getInstance(this).checkNetwork()) {
	    	VersionTask task = new VersionTask();
		    task.execute();
	    } else {
	    	Toast.makeText(this, "找不到网络了", Toast.LENGTH_SHORT).show();
	    }
		
		// Chat login needs both a positive user id and a non-empty hxpassword restored by
		// initUserInfo.
		if (Config.userid > 0) {
			if (Config.hxpassword != null && Config.hxpassword.length() > 0) {
				EMChatManager.getInstance().login(Config.userid+"", Config.hxpassword, new EMCallBack() {
		    		@Override
		    		public void onSuccess() {
		    			// Group and conversation loading is posted to the UI thread.
		    			runOnUiThread(new Runnable() {
	    					public void run() {
	    						EMGroupManager.getInstance().loadAllGroups();
	    						EMChatManager.getInstance().loadAllConversations();
	    					}
	    				});
		    		}
					@Override
					public void onProgress(int arg0, String arg1) {
						
					}
					@Override
					public void onError(int arg0, String arg1) {
						
					}
				});
				// The push service is started right after the login call is issued, without
				// waiting for its callback.
				XgUtil.startXgService(getApplicationContext());
			}
		}
		
		// Runs on its own thread so getFileText does not hold up onCreate.
		new Thread(new Runnable() {
			public void run() {
				FaceConversionUtil.getInstace().getFileText(getApplication());
			}
		}).start();
		
		Intent it;
		
		if (Config.userid != 0) {
			it = new Intent(this, homepageActivity.class);
		} else {
			it = new Intent(this, MainActivity.class);
		}
		
		final Intent intent = it;
		timer = new Timer();
		// Runs on the Timer's background thread, not the UI thread, and closes the splash once the
		// next screen is started.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				startActivity(intent);  
				finish();  
			}
		};
		timer.schedule(task, 3000); //3秒
	}

	/**
	 * Reads the JSON that setStartPicTask saved under HOME_START_PIC. The cached image is shown
	 * only when sx_time passes DateUtil.compareDate and the file cache returns a bitmap. Otherwise
	 * the bundled drawable is used. If parsing throws first, for example on a missing "pic" key,
	 * the catch skips the fallback and the view keeps its layout image.
	 */
	private void initView() {
		try {
			String json = mFileService.read(Config.HOME_START_PIC);
			Bitmap bitmap = null;
			if (json != null && json.length() > 0) {
				JSONObject dataJson = new JSONObject(json);
				String pic = dataJson.getString("pic");
				String sxTime = dataJson.getString("sx_time");
				if (sxTime != null && sxTime.length() > 0 && DateUtil.compareDate(sxTime)) {
					if (pic != null && pic.length() > 0) {
						bitmap = fileCache.getImageFile(pic);
						if (bitmap != null) {
							first.setImageBitmap(bitmap);
						}
					}
				}
			}
			
			if (bitmap == null) {
				first.setImageResource(R.drawable.first);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the saved login response into Config. The fields are assigned one by one, so a
	 * missing key stops at that point and leaves the earlier fields set. A non-success status only
	 * shows its mapped message.
	 */
	private void initUserInfo() {
		try {
			String userdata = mFileService.read(Config.LOGIN_USER_INFO);
			if (userdata != null && userdata.length() > 0) {
				JSONObject dataJson = new JSONObject(userdata);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONObject data = dataJson.getJSONObject("data");
						Config.userid = data.getInt("userid");
						Config.username = data.getString("username");
						Config.pic = data.getString("pic");
						Config.mobile = data.getString("mobile");
						Config.hxpassword = data.getString("hxpassword");
					} else {
						Toast.makeText(this, Utils.getStatusStr(status), Toast.LENGTH_SHORT).show();
					}

				} else {
					Log.d(TAG, "return status null");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void mkdirs() {
		File albumTempDir = new File(Config.ALBUM_PATH_TEMP);
		if (!albumTempDir.exists()) {
			albumTempDir.mkdirs();
		}
		File albumDir = new File(Config.ALBUM_PATH);
		if (!albumDir.exists()) {
			albumDir.mkdirs();
		}
		File dataDir = new File(Config.DATA_PATH);
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}	
	}
	
	/**
	 * 获取设备的android id 唯一标识
	 */
	private void getANDROID_ID(){
		Env.MOBILE_ANDROID_ID =  Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID);
	}	
	
	/**
	 * 初始化百度地图定位参数
	 */
	private void InitLocation(){
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps( true );
		// With the 5000 ms scan span the listener fires repeatedly. For a logged-in user, each fix
		// starts another UserUpdateTask.
		option.setLocationMode( LocationClientOption.LocationMode.Battery_Saving );
		option.setCoorType("gcj02");// 返回的定位结果坐标系为gcj02
		int span = 5000;
		option.setScanSpan( span );
		option.setIsNeedAddress( false );
		mLocationClient.setLocOption( option );
	}
	
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause( this ); 
		if( null != mLocationClient ){
			// Location updates stop while the splash is hidden; onResume starts them again.
			mLocationClient.stop();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume( this );   
		if( null != mLocationClient ){
			mLocationClient.start();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if( null != mLocationClient ){
			mLocationClient.stop();
		}
		timer.cancel();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {  
		case KeyEvent.KEYCODE_BACK: 
			// Example: with mExitTime 0, a press at 10000 ms shows the toast and stores 10000. A
			// second press at 11500 ms gives 1500, which is at most 2000, so the activity
			// finishes.
			if(System.currentTimeMillis() - mExitTime > 2000){  
	            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();                                   
	            mExitTime = System.currentTimeMillis();   
	        } else {  
	            finish();  
	        }
			handled = true;
			break;  
		default:  
			handled = super.onKeyDown(keyCode, event);  
		}  
		return handled; 
	}
	
	public class MyLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Coordinates are kept in Config, where StatusCreateActivity also reads them for new
			// posts.
			Config.latitude = location.getLatitude();
			Config.longitude = location.getLongitude();
			if (Config.userid > 0) {
				new UserUpdateTask().execute();
			}
		}
	}

	/**
	 * Sends the position as latitude, "x", longitude, for example "31.2x121.5". Exceptions are
	 * only printed.
	 */
	private class UserUpdateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] names = {"position"};
				String[] values = {Config.latitude+"x"+Config.longitude};
				String[] signs = {"false"};
				mPost = new post(names, values, signs, Config.UPDATE_USER_URL);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						
					}

				} else {
					Log.d(TAG, "return status null");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after every position update, success or not.
			setStartPicTask task = new setStartPicTask();
			task.execute();
		}
	}	
	
	/**
	 * 获取最新版本号
	 */
	private class VersionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String[] names = {};
				String[] values = {};
				String[] signs = {};
				mPost = new post(names, values, signs, Config.SYS_ANDROID_VERSION);
				mPost.doPostUrl();
				mResult = mPost.doPost();
				
				JSONObject dataJson = new JSONObject(mResult);
				String status = dataJson.getString("status");
				
				if (status != null && status.length() > 0) {
					if (status.equals(Config.SUCCESS)) {
						JSONObject data = dataJson.getJSONObject("data");
						Env.SYS_VERSION = data.getString("sys_version");
						Env.HOME_VERSION = data.getString("home_version");
					} else {
						Log.d("post return", Utils.getStatusStr(status));
					}
				} else {
					Log.d(TAG, "return status null");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Starts even when the request failed; setStartPicTask then skips the fetch if
			// HOME_VERSION stayed empty.
			setStartPicTask task = new setStartPicTask();
			task.execute();
		}
	}
	
	private class setStartPicTask extends AsyncTask<Void, Void, List<StartPic>> {
		/**
		 * Set only after both start-picture files were written, so the version file is updated
		 * only after a full successful fetch. A failed fetch is retried on the next run.
		 */
		private boolean saved;

		@Override
		protected List<StartPic> doInBackground(Void... params) {
			// 获取本地保存最后一次升级系统的版本号
			String local_home_version = mFileService.read(Config.HOME_VERSION_FILE);
			if (local_home_version != null && local_home_version.length() > 0) {
				Env.LOCAL_HOME_VERSION = local_home_version;
			}
			
			List<StartPic> list = new ArrayList<StartPic>();
				// Example: local "3" and server "4" triggers a fetch. Equal versions or an empty
				// server version return an empty list.
				if (Env.HOME_VERSION != null && Env.HOME_VERSION.length() > 0 && !Env.LOCAL_HOME_VERSION.equals(Env.HOME_VERSION)) {
					//更新首页系统
					try {
						String[] names = {};
						String[] values = {};
						String[] signs = {};
						mPost = new post(names, values, signs, Config.GET_START_URL);
						mPost.doPostUrl();
						mResult = mPost.doPost();
						JSONObject dataJson = new JSONObject(mResult);
						String status = dataJson.getString("status");
						// Builds the single object that initView reads back, from entries of type
						// 1 only. One such entry gives {"pic":"...","sx_time":"..."}. No type-1
						// entries leave "{}".
						String jsonstr = "{";
						if (status != null && status.length() > 0) {
							if (status.equals(Config.SUCCESS)) {
								JSONArray data = dataJson.getJSONArray("data");
								for (int i = 0; i < data.length(); i++) {
									JSONObject json = data.getJSONObject(i);
									StartPic sp = new StartPic();
									int type = json.getInt("type");
									sp.setType(type);
									sp.setPic(json.getString("pic"));
									sp.setSxTime(json.getString("sx_time"));
									list.add(sp);
									if (type == 1) {
										jsonstr += (jsonstr.length() > 1 ? "," : "") + "\"pic\":\"" + json.getString("pic") + "\"" + ","
												+ "\"sx_time\":\"" + json.getString("sx_time") + "\"";
									}
								}
								jsonstr += "}";
								mFileService.save(Config.HOME_START_PIC, jsonstr);
								// The raw server reply is kept as well, under LOGIN_START_PIC.
								mFileService.save(Config.LOGIN_START_PIC, mResult);
								saved = true;
								if (list != null && list.size() > 0) {
									for (int i = 0; i < list.size(); i++) {
										String url = list.get(i).getPic();
										if (url != null && url.length() > 0) {
											SaveImg saveimg = new SaveImg();
											saveimg.setUrl(url);
											// Every entry with a non-empty pic is queued for
											// download, whatever its type.
											Config.threadPooimg.execute(saveimg, "startpic");
										}
									}
								}
							} else {
								Log.d("post return", Utils.getStatusStr(status));
							}

						} else {
							Log.d(TAG, "return status null");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			return list;
			
		}

		@Override
		protected void onPostExecute(List<StartPic> list) {
			super.onPostExecute(list);
			try {
				// 保存当前服务端系统版本号到本地
				if (saved) {
					// Runs on the UI thread after doInBackground and stores the server version as
					// the new local one.
					mFileService.save(Config.HOME_VERSION_FILE, Env.HOME_VERSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
