/*
 * Runs the welcome screen: an auto-rotating image slideshow with dot indicators, plus login and
 * register buttons. initData reads the stored start-picture reply and keeps the type "2" entries
 * whose sx_time passes DateUtil.compareDate. It then pads the list with "00" placeholders up to
 * the count of bundled drawables. initView builds one ImageView and one dot per entry, and
 * MyAdapter serves those prebuilt views to the ViewPager. Between onStart and onStop a scheduled
 * task advances currentItem every 4 seconds and posts to the handler, which moves the pager;
 * MyPageChangeListener keeps currentItem and the dots in step with swipes.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.config.Config;
import cn.dorvodex.image.FileService;
import cn.dorvodex.image.ImageFileCache;
import cn.dorvodex.util.DateUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private ViewPager viewPager;	
	private static String TAG="MainActivity";	
	private List<View> dots; 													//图片标题正文的那些点	
	private ImageView imageView;
	/**
	 * Bundled fallback slides; their count is the minimum slide count that initData pads to.
	 */
	private int[] pics={R.drawable.first1,R.drawable.first2,R.drawable.first3,R.drawable.first4};
	private List<LinearLayout> lls=new ArrayList<LinearLayout>();
	private LinearLayout layout_views;
	
	//相关数据
	List imagePaths=new ArrayList();
	private ImageFileCache fileCache = new ImageFileCache();
	private FileService mFileService=new FileService();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		
		// Must run before initView, which builds one view per path, and both before the adapter is
		// set, since it reads imageViews.
		initData();
		initView();
		
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}
	
	/**
	 * 初始化欢迎幻灯片数据
	 */
	private void initData(){
		try{
			String mResult=mFileService.read(Config.LOGIN_START_PIC);
			if(mResult!=null&&mResult.length()>0){
				JSONObject dataJson= new JSONObject(mResult);
				String status=dataJson.getString("status");
				if(status!=null&&status.length()>0){
					if(status.equals(Config.SUCCESS)){
						JSONArray data=dataJson.getJSONArray("data");
						for(int i=0;i<data.length();i++){
							JSONObject pic=data.getJSONObject(i);
							String type=pic.getString("type");
							if(type.equals("2")){
								String url=pic.getString("pic");
								String sxTime=pic.getString("sx_time");
								if(sxTime!=null&&sxTime.length()>0){
									if(DateUtil.compareDate(sxTime)){
										//显示
										if(url!=null&&url.length()>0){
											imagePaths.add(url);
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		//自动补齐
		int size=pics.length-imagePaths.size();
		if(size>0){
			for(int i=0;i<size;i++){
				imagePaths.add("00");
			}
		}
	}
	
	/**
	 * 初始化展示view
	 */
	private void initView() {  
		
	    imageViews = new ArrayList<ImageView>();  
	    dots = new ArrayList<View>();    	    
	    layout_views = (LinearLayout) findViewById(R.id.layout_indicator); 
	  
	    for (int i = 0; i < imagePaths.size(); i++) {  
	    	String picUrl=(String) imagePaths.get(i);
	    	
	        imageView = new ImageView(this);    
	        
	        Bitmap bitmap=null;
	        // "00" placeholders skip the cache and go straight to a bundled drawable.
	        if(picUrl!=null&&picUrl.length()>0&&!picUrl.equals("00")){
	        	bitmap = fileCache.getImageFile(picUrl);
	        }
			if(bitmap!=null){
				imageView.setImageBitmap(bitmap);
			}else{
				// The modulo handles more than four paths: slide 5 uses pics[1].
				imageView.setImageResource(pics[i % pics.length]);
			}
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);  
	        imageViews.add(imageView);	         
	        LinearLayout ll = new LinearLayout(this);  	
	        ll.setPadding(5, 5, 5, 5);
	        TextView textView = new TextView(this);  	     
	        textView.setBackgroundResource(R.drawable.dot_normal);        
	        textView.setWidth(10);  
	        textView.setHeight(10);  
	        ll.addView(textView);
	        dots.add(textView); 	          
	        // Dot i sits at layout index i so that it matches page i; all start as dot_normal
	        // until the first page change.
	        layout_views.addView(ll, i);  
	    }  	   
	} 
	
	
	/**	 * 滑动的图片集合	 */	
	
	private List<ImageView> imageViews; 
	
	
	private int currentItem = 0;  				//当前图片的索引号	
	private ScheduledExecutorService scheduledExecutorService; 
	@Override
	
	protected void onStart() {		 
		scheduledExecutorService = Executors		
				.newSingleThreadScheduledExecutor();		// 图片每4秒切换一次	
		
		// First advance after 1 second, then every 4 seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS); 
		
		super.onStart();	
		
		}

	
	// 当Activity不可见的时候停止切换	
	@Override
	protected void onStop() {		
		// A shut-down executor cannot be restarted, which is why onStart builds a new one each
		// time.
		scheduledExecutorService.shutdown();
		super.onStop();
	}		
	
	/**	 * 图片切换任务	 */	
	private class ScrollTask implements Runnable {		
		
		@Override		
		
		public void run() {			
			
			synchronized (viewPager) {			
				
				// Wraps around: with 4 slides, item 3 advances to 0.
				currentItem = (currentItem + 1) % imageViews.size();	
				
				// The scheduler thread cannot touch views, so the page change is sent to the
				// main-thread handler.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片			
			}		
		}	
	}
	
	
	private Handler handler = new Handler(){	
		
		@Override	
		
		public void handleMessage(Message msg) {		
			
			viewPager.setCurrentItem(currentItem); }	};	
				
				
				private class MyAdapter extends PagerAdapter {		
					@Override		
					public int getCount() { return imagePaths.size();}		
					
					@Override		
					public boolean isViewFromObject(View arg0, Object arg1) {			
						// The page key is the view itself, as returned by instantiateItem.
						return arg0 == arg1;		
					}		
					
					@Override		
					public Object instantiateItem(View container, int position) {		
						((ViewPager) container).addView(imageViews.get(position));	
						return imageViews.get(position);		
					}		
					
					@Override		
					public void destroyItem(View container, int position, Object object) {						
						((ViewPager) container).removeView((View)object);		
					}

					@Override
					public void finishUpdate(View arg0) {
					}

					@Override
					public Parcelable saveState() {
						return null;
					}

					@Override
					public void restoreState(Parcelable arg0, ClassLoader arg1) {
					}

					@Override
					public void startUpdate(View arg0) {
					}
					}
					
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {	
		
		private int oldPosition = 0;		
		
		@Override		
		public void onPageScrollStateChanged(int arg0) {		
		}		
		
		@Override		
		public void onPageScrolled(int arg0, float arg1, int arg2) {		
		}		
		
		@Override		
		public void onPageSelected(int position) {		
			
			// Keeps auto-scroll continuing from a page the user swiped to.
			currentItem=position;		
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);		
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);		
			oldPosition = position;	
			}
		
		}
	
	
	
	/**
	 * Click event of the Login Button
	 *
	 * @param view
	 */
	public void clickOnLogin(final View view) {
		// Argument 1 opens the authenticator for login and 2 for registration; the welcome screen
		// finishes either way.
		AuthenticatorActivity.startFrom(this, 1);
		finish();
	}
	/**
	 * Click event of the Register Button
	 *
	 * @param view
	 */
	public void clickOnRegister(final View view) {
		AuthenticatorActivity.startFrom(this, 2);
		finish();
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
	
	private long mExitTime = 0;
	//重载返回键
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean reback=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press shows the toast and stamps the time; a second press within 2000
			// ms finishes. The key is consumed in both cases.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
	        	Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_LONG);
	        	toast.setGravity(Gravity.CENTER, 0, 0);
	        	toast.show(); 
	        	mExitTime = System.currentTimeMillis();
	        } else {
	        	finish();
	        }
			
		} else {
			reback=super.onKeyDown(keyCode, event);
		}
		return reback;
	}
	
}
