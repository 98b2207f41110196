/*
 * Shows a paged list of users reached through the user's friends, each with a related user, and
 * sends a friend request with a message to one of them. onCreate starts the first getFriendTask,
 * and each later page loads when the user pulls up at the bottom. callAddFriendApply records the
 * chosen row and opens a custom dialog. addClick reads the dialog's confirm and cancel buttons,
 * and confirm starts callAddFriendTask. The activity fields position, content, flag and addView
 * carry state between the dialog, the click handler and the task, so the dialog must be opened
 * before addClick runs.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.FriendOfFriendAdapter;
import cn.dorvodex.bean.Friend;
import cn.dorvodex.config.Config;
import cn.dorvodex.net.post;
import cn.dorvodex.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendOfFriendActivity extends Activity {
	 private String TAG = "FriendOfFriendActivity";
	 /**
	  * Next page to request. It goes up only when a load returns rows, so an empty page is asked
	  * for again on the next pull.
	  */
	 private int page=1;
	 private int pagesize=20;
	 private PullToRefreshListView mPullRefreshListView;	
	 private FriendOfFriendAdapter fAdapter;
	 private post mPost;
	 private List<Friend> friendList;
	 private ProgressDialog progressDialog; 
	 private TextView alert;
	 /**
	  * Blocks a second pull-up load while one is running. onRefresh clears it and
	  * getFriendTask.onPostExecute sets it again.
	  */
	 private boolean poststatus=true;
	 private AlertDialog popAdd;
     private View addView;
     /**
      * Sent as the mobile parameter of each friend request. Nothing in this class assigns it, so
      * the request always carries an empty string.
      */
     private String mobile="";
     private String content="";
     /**
      * Sent unchanged as the type parameter of every list request.
      */
     private int type=2;
     private int position;//添加好友所在listview的位置
     private int fuserId=0;//要添加好友的id
     /**
      * Result of the last callAddFriendTask, shared with the UI thread. doInBackground resets it
      * to false before each request.
      */
     private boolean flag=false;
     
	 public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
	    	setContentView(R.layout.friend_of_friend_list);
	    	alert=(TextView) findViewById(R.id.alert);	
	    
	 		friendList=new ArrayList<Friend>();
	 		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.friendlist);
	 		// Only pulling up from the bottom triggers onRefresh, so new rows are added at the
	 		// end.
	 		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	 		
	 		// Set a listener to be invoked when the list should be refreshed.
	 		
	 		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
	 		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	 		        // Update the LastUpdatedLabel
	 		        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	 		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	 		        if (mPullRefreshListView.isFooterShown() && poststatus){	 			 
	 		    	  poststatus=false;
	 		          new getFriendTask().execute();
	 		       }
	 		    }
	 		});	
	 		 	  
	 		// The adapter shares friendList, so tasks update the screen by changing the list and
	 		// then calling notifyDataSetChanged.
	 		fAdapter=new FriendOfFriendAdapter(this,friendList,mPullRefreshListView);
	 		mPullRefreshListView.setAdapter(fAdapter);
	 		
            progressDialog=new ProgressDialog(this);  		    
	 		progressDialog.setMessage("努力加载中...");
	 		progressDialog.show();
	 			
	 		// First load. The progress dialog is dismissed and nulled when it finishes, so later
	 		// loads run without it.
	 		new getFriendTask().execute();
	 		
			  	    		        
		    
		    View fback=findViewById(R.id.iconleft);
		    fback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FriendOfFriendActivity.this, FriendListActivity.class);
                	startActivity(intent);
                	FriendOfFriendActivity.this.finish();					
				}
		    });	        
	    						
	 	}
	    
	 	//加好友时候调用
	 	public void callAddFriendApply(int itemId){
	 		// Saved for callAddFriendTask, which reads friendList.get(position) when it runs, not
	 		// when the dialog opens.
	 		this.position=itemId;
			LayoutInflater layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a fresh dialog view. addClick reads the text field from whichever
			// view was inflated last.
			addView = layoutInflater.inflate(R.layout.friend_add_dialog, null);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			popAdd = adb.create();
			popAdd.setView(addView, 0, 0, 0, 0);
	    	
		    popAdd.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		   
		    popAdd.show();
		    
		    //手动设置某些层(window)的属性，可以放在show()之后动态改变，也可以放在show()之前
		    WindowManager.LayoutParams lp = popAdd.getWindow().getAttributes();
            // 350 dp is converted to pixels for the current screen density. The height follows the
            // content.
            lp.width = Utils.dip2px(this, 350);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;            
                       
            popAdd.getWindow().setAttributes(lp);
		}
	 	
	 	/**
	 	 * The case ids match buttons in the dialog layout. Ids other than these two are ignored.
	 	 */
	 	public void addClick(View v){
			switch (v.getId()) {				
				case R.id.queding:{					
					EditText addContent=(EditText) addView.findViewById(R.id.add_content);
					// The text is read into the shared content field before the task starts, and
					// the task sends it as the request message.
					content=addContent.getText().toString();					
					// The dialog stays open while the request runs. Only a successful reply closes
					// it, so after a failure the user can press confirm again.
					new callAddFriendTask().execute();							
				};break;
				case R.id.quxiao:{
					popAdd.dismiss();
				};break;								
			}
		}
	    
		//请求友友
	    private class callAddFriendTask extends AsyncTask<Void, Void, Void>{
	    	private String errorlog="";
			@Override
			protected Void doInBackground(Void... arg0) {				
				flag=false;
				try{
					fuserId=friendList.get(position).getUserId();					
				    String[] keys={"mobile","fuserid","content"};	    		  				
				    String[] values = {mobile,fuserId+"",content};	    			
				    // Parallel arrays by index: content is the only parameter marked false in
				    // signs. fuserId is written here on the background thread.
				    String[] signs = { "true","true","false"};
				    mPost = new post(keys, values, signs,Config.SNS_FRIEND_APPLY_URL);		
				    mPost.doPostUrl();
				    String mResult = mPost.doPost();
				    JSONObject dataJson = new JSONObject(mResult);
				    String status=dataJson.getString("status");
				    // A non-success status sets errorlog to the server's status text. An empty
				    // status only logs, so errorlog stays empty and the failure toast has no text.
				    if(status!=null && status.length()>0){						    	
						if(status.equals(Config.SUCCESS)){
							flag=true;
							
						}else{
							errorlog = Utils.getStatusStr(status);
						}
				    }else{
				    	Log.d(TAG,"return status null");
				    }
				   					
					   									
				}catch (ParseException e) {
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
				if(flag){
					popAdd.dismiss();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard left open by the dialog's text field, using the
					// window token of the activity's decor view.
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					Toast.makeText(FriendOfFriendActivity.this, "已发送请求", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(FriendOfFriendActivity.this, errorlog, Toast.LENGTH_SHORT).show();
				}							
				
			}
	    	
	    }
		    
		    //请求
	    private class getFriendTask extends AsyncTask<Void, Void, List<Friend>> 
	    {
			
			private String errorlog="";
			
			@Override
			protected List<Friend> doInBackground(Void... arg0) {
				List<Friend> list=new ArrayList<Friend>();
			    try{
			    			    
    			    // Sends type, page and pagesize as decimal strings. With page 2 and pagesize
    			    // 20, the values are "2", "2" and "20" after the type.
    			    String[] keys={"type","page","pagesize"};	    		  				
    			    String[] values = {type+"",page+"",pagesize+""};	    			
    			    String[] signs = { "true","true","true"};
    			    mPost = new post(keys, values, signs,Config.SNS_FRIEND_LISTS_URL);			
    			    mPost.doPostUrl();
    			    String mResult = mPost.doPost();
    			    
    			    JSONObject dataJson = new JSONObject(mResult);
    			    String status=dataJson.getString("status");
    			    if(status!=null && status.length()>0){						    	
    					if(status.equals(Config.SUCCESS)){
    						JSONArray data =dataJson.getJSONArray("data");
    						 for (int i=0;i<data.length();i++) {
    							 	JSONObject fo = data.getJSONObject(i);
 	    						if(fo!=null){			
 	    							Friend friend=new Friend();
 	    							// A missing key or a non-numeric userid throws. The catch then
 	    							// returns the rows parsed so far and sets the network message.
 	    							friend.setUserId(Integer.parseInt(fo.getString("userid")));
 	    							friend.setUserName(fo.getString("username"));
 	    							friend.setPic(fo.getString("pic"));
 	    							friend.setReluser(fo.getString("reluser"));				    				
 				    				list.add(friend);
 	    			    		}
    						 }
	    					
    					}else{
    						errorlog = Utils.getStatusStr(status);
    						
    					}
    			    }else{
    			    	Log.d(TAG,"return status null");
    			    }
			    				    				    			
				}catch (ParseException e) {
						e.printStackTrace();
				} catch (Exception e) {
						e.printStackTrace();												
						errorlog = "找不到网络了";
				}  				
				return list;
			}

			@Override
			protected void onPostExecute(List<Friend> result) {			
				super.onPostExecute(result);
				if(errorlog!=null && errorlog.length()>0){
					Toast.makeText(FriendOfFriendActivity.this, errorlog, Toast.LENGTH_SHORT).show();
				}
				// The empty-state text shows only when the first page has no rows. An empty later
				// page leaves the earlier rows in view.
				if( (result==null || result.size() == 0) && page == 1){
					alert.setVisibility(View.VISIBLE);
				}else{
					alert.setVisibility(View.GONE);
				}
				
				// Rows are added to the shared list and page goes up only when rows arrived. After
				// a first page of 20, page becomes 2.
				if(result!=null && result.size() > 0){
					friendList.addAll(result);
					fAdapter.notifyDataSetChanged();
					page++;
				}
				
				mPullRefreshListView.onRefreshComplete();
				poststatus=true;
							
				// The dialog only exists during the first load. Setting the field to null makes
				// later loads skip this step.
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;											
				}	
			}			
		}
			
	    @Override
	    protected void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this);
	        XGPushManager.onActivityStarted(this);
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	        XGPushManager.onActivityStoped(this);
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back opens FriendListActivity and finishes this screen, the same as the left icon.
	        // Returning true stops the default back handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK){	//后退键
	        	Intent intent = new Intent(this, FriendListActivity.class);
            	startActivity(intent);
            	finish();
            	return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }	
}
