/*
 * Fills the left sliding-menu panel of a host Activity: the user header, the badge dots and the
 * click routing between screens. The class is not itself an Activity, only a helper holding the
 * host, its menu position and the SlidingMenu. initMenu runs first. It looks up every view,
 * restores the login data if needed and shows the name, phone and avatar. It then calls
 * setMenuRed. That starts a background request whose result sets the friend and notice flags and
 * dots, and unReadRefresh merges these with the unread chat count into the main menu dot.
 * setMenuRed and unReadRefresh use views that only initMenu looks up.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.FileService;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.net.post;
import cn.dorvodex.util.NetUtil;
import cn.dorvodex.util.Utils;

import com.easemob.chat.EMChatManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftMenuActivity {
	private Activity activity;
	/**
	 * Position of the host screen in the menu; menuClick compares it against 1 to 8 to decide
	 * between toggling the menu and switching screens.
	 */
	private int index;
	private SlidingMenu menu;
	Handler handler;
	
	/**
	 * Badge flags shared between the background task and unReadRefresh: new friend activity, new
	 * notices, and unread chat messages.
	 */
	boolean fred=false;
	boolean nred=false;
	boolean unread=false;
	
	private TextView username;		//昵称
	private TextView userphone;		//手机号
	
	private ImageView userinfoimg;	//头像
	private ImageView friendred;
	private ImageView noticered;
	private ImageView menured;
	private ImageView msgred;
	
	private AsyncImageLoader asyncImageLoader;
	private ImageFileCache fileCache;
	private FileService mFileService=new FileService();
	
	//构造函数
	public LeftMenuActivity(Activity act,int menuindex,SlidingMenu slidemenu){
		this.activity=act;
		this.index=menuindex;
		this.menu=slidemenu;
		asyncImageLoader = new AsyncImageLoader();
		fileCache = new ImageFileCache();
	}
	
    //加载左菜单数据
    public void initMenu(){
		
		// Only warns; loading continues without a network, so the header still fills from the
		// stored login data.
		if(!NetUtil.getInstance(activity).checkNetwork()){ 
			Toast.makeText(activity, "找不到网络了", Toast.LENGTH_SHORT).show();
		}
		
		username=(TextView)activity.findViewById(R.id.userinfo_name);
		userphone=(TextView)activity.findViewById(R.id.userinfo_phone);
		
		userinfoimg=(ImageView)activity.findViewById(R.id.userinfo_img);	//头像
		
		friendred=(ImageView)activity.findViewById(R.id.myfriendred);
		noticered=(ImageView)activity.findViewById(R.id.mynoticered);
		menured=(ImageView)activity.findViewById(R.id.menured);
		msgred=(ImageView)activity.findViewById(R.id.mymsgred);
		
		// Either value missing counts as no session, so the saved login reply is parsed back into
		// Config.
		if(Config.username==null||Config.userid==0){
			//登陆数据不存在
			initUserInfo(); //初始化全局登陆用户信息
		}
		
		// Still zero after the restore means no usable login, so control returns to the welcome
		// screen; the early return skips filling views for a finished Activity.
		if(Config.userid==0){
			Toast.makeText(activity, "登录超时，请重新登陆", Toast.LENGTH_SHORT).show();
			Intent it=new Intent(activity, MainActivity.class);
			activity.startActivity(it);
			activity.finish();
			return;
		}
		
		username.setText(Config.username);
		userphone.setText(Config.mobile);
		
		String imageUrl=Config.pic;
		Bitmap bitmap=null;
		try{
			// Any cache error is swallowed so that the code falls through to the network loader.
			bitmap = fileCache.getImageFile(imageUrl);
		}catch(Exception e1){}
		if(bitmap != null){
			userinfoimg.setImageBitmap(bitmap);
		}else{
			// The URL tag lets the callback find the view only while it still carries this tag; if
			// it was retagged, findViewWithTag returns null and the late bitmap is dropped.
			userinfoimg.setTag(imageUrl);
			bitmap = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback(){
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					ImageView iconView=(ImageView) userinfoimg.findViewWithTag(imageUrl);
					if(iconView!=null&&imageBitmap!=null){
						iconView.setImageBitmap(imageBitmap);
					}
				}
			});
			// loadBitmap can return a bitmap at once, and then it is shown without waiting for the
			// callback.
			if(bitmap!=null){
				userinfoimg.setImageBitmap(bitmap);
			}
		}
		userinfoimg.setScaleType(ImageView.ScaleType.FIT_XY);
		
		setMenuRed();
	}
    
    /**
     * 初始化登陆用户数据
     */
    private void initUserInfo(){
    	try{
    		// Expects the stored text to be JSON with "status" and a "data" object holding userid,
    		// username, pic, mobile and hxpassword.
    		String userdata=mFileService.read(Config.LOGIN_USER_INFO);
    		if(userdata!=null&&userdata.length()>0){
				JSONObject dataJSON= new JSONObject(userdata);
				String status=dataJSON.getString("status");
				if(status!=null&&status.length()>0){
					if(status.equals(Config.SUCCESS)){
						JSONObject data=dataJSON.getJSONObject("data");
						// Fields are written one at a time, so an exception partway through (for
						// example a missing key) leaves the earlier ones set in Config.
						Config.userid=data.getInt("userid");
						Config.username=data.getString("username");
						Config.pic=data.getString("pic");
						Config.mobile=data.getString("mobile");
						Config.hxpassword=data.getString("hxpassword");
					}else{
						Toast.makeText(activity, Utils.getStatusStr(status), Toast.LENGTH_SHORT).show();
					}
				}else{
					Log.d(activity.getClass().getName(),"return status null");
				}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 设置菜单红点
     */
    public void setMenuRed(){
		// A fresh task is built on each call because an AsyncTask instance can execute only once.
		setsysbadge setsysbadge=new setsysbadge();
		setsysbadge.execute();
	}
    
    /**
     * 自定义左菜单菜单点击事件
     * @param v
     */
	public void menuClick(View v){
		// Each entry works the same way: if the host already is that screen (index matches), only
		// the menu toggles; otherwise the target starts and the host finishes. The indexes map as
		// 1 home, 2 profile, 3 friends, 4 posts, 5 notices, 6 messages, 7 MyKa, 8 settings.
		switch (v.getId()){
			case R.id.userinfo:
				if(index==2){		//个人资料目录
					menu.toggle();
				}else {
					Intent it=new Intent(activity,UpdatePhotoActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;
			case R.id.menuhead:
				if(index==1){			//首页目录
					menu.toggle();
				}else{
					Intent it=new Intent(activity, homepageActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;
			case R.id.statusinfolist:
				if(index==4){			//我的帖子目录
					menu.toggle();
		    	}else{
		    		Intent it=new Intent(activity,StatusInfoListActivity.class);
					activity.startActivity(it);
					activity.finish();
		    	}
				break;
			case R.id.mymsg:
				if(index==6){				//私信目录
					menu.toggle();
				}else {
					Intent it=new Intent(activity,MyMsgActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;
			case R.id.mynotice:
				if(index==5){			//通知目录
					menu.toggle();
				}else{
					Intent it=new Intent(activity,MyNoticeActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;
			case R.id.myfriend:
				if(index==3){			//圈子
					menu.toggle();
				}else{
					Intent it=new Intent(activity,FriendListActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;
			case R.id.myka:
				if(index==7){
					menu.toggle();
				}else{
					Intent it=new Intent(activity,MyKaActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				break;	
				
			case R.id.myset:
				if(index==8){			//系统设置
					menu.toggle();
				}else{
					Intent it=new Intent(activity,SettingActivity.class);
					activity.startActivity(it);
					activity.finish();
				}
				
				break;
		}
	}
	
	/**
	 * 设置新好友红点
	 * @param newfriendred
	 */
	public void setNewFriendRed(ImageView newfriendred){
		// Reflects fred as set by the last badge reply; before any reply arrives it is false, so
		// the dot is hidden.
		if(fred){
			newfriendred.setVisibility(View.VISIBLE);
		}else{
			newfriendred.setVisibility(View.GONE);
		}
	}
	
	//设置菜单红点
	public void unReadRefresh(){
		//读取消息
		int unreadmsg=EMChatManager.getInstance().getUnreadMsgsCount();
		// Cleared first so that a count that dropped to zero also clears the flag.
		unread=false;
		if(unreadmsg>0){
			unread=true;
			msgred.setVisibility(View.VISIBLE);
		}else{
			msgred.setVisibility(View.GONE);
		}
		
		// The main menu dot is the OR of all three flags, so any pending badge shows it.
		if(fred||nred||unread){				//如果有新消息
			menured.setVisibility(View.VISIBLE);
		}else {
			menured.setVisibility(View.GONE);
		}
		
		// When the host is the friend list, the friend flag is also passed to that screen's static
		// setter.
		if(index==3){			//如果为好友列表
			if(fred){
				FriendListActivity.setNewFriendRed(true);
			}else{
				FriendListActivity.setNewFriendRed(false);
			}
		}
	}
	
	/**
	 * 
	 * 设置菜单红点
	 * */
	public class setsysbadge extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String ret="";
			try{
				// The request is sent with no parameters; only the endpoint in
				// Config.SYS_BADGE_URL is used.
				String[] keys={};
				String[] values={};
				String[] signs={};
				post mPost=new post(keys, values, signs, Config.SYS_BADGE_URL);
				mPost.doPostUrl();
				String mResult=mPost.doPost();
				JSONObject dataJson= new JSONObject(mResult);
				String status=dataJson.getString("status");
				if(status!=null&&status.length()>0){
					if(status.equals(Config.SUCCESS)){
						ret=dataJson.getString("data");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Stays empty on any failure or non-success status, which onPostExecute treats as
			// having no badge data.
			return ret;
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// On an empty result the flags keep their previous values, but unReadRefresh still
			// runs so the chat dot is updated.
			if(result!=null&&!"".equals(result)){				
				try{
					// Reset before parsing, so a JSONException below leaves both flags false.
					fred=false;
					nred=false;
					
					JSONObject mresultjson=new JSONObject(result);
					int snsbadge=Integer.valueOf(mresultjson.getInt("snsbadge"));
					int noticebadge=Integer.valueOf(mresultjson.getInt("noticebadge"));
					if(snsbadge>0){
						fred=true;
						friendred.setVisibility(View.VISIBLE);
					}else{
						friendred.setVisibility(View.GONE);
					}
					// The notice dot is suppressed while the host is the notice screen:
					// noticebadge 3 with index 5 gives nred false and a hidden dot.
					if(noticebadge>0&&(index!=5)){
						nred=true;
						noticered.setVisibility(View.VISIBLE);
					}else{	
						nred=false;
						noticered.setVisibility(View.GONE);
					}
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			unReadRefresh();
		}
	}
}
