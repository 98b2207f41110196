/*
 * Shows a paged list of pending friend requests and lets the user accept or ignore each one.
 * onCreate builds the list, shows a loading dialog and starts the first getNewFriendTask. Each
 * later page loads only when the user pulls up at the bottom of the list. The adapter calls back
 * into callSnsFriendDone, which sends the decision through callFriendDoneTask and drops the row
 * once the server reports success. Both tasks share the activity's friendList, page and fAdapter,
 * and they change the list only in onPostExecute on the UI thread.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvodex.adapter.FriendNewAdapter;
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

public class FriendNewListActivity extends Activity {
	 private String TAG = "FriendNewListActivity";
	 /**
	  * Next page to request, starting at 1. It goes up only when a request returns at least one
	  * row, so an empty page is asked for again on the next pull.
	  */
	 private int page=1;
	 private int pagesize=20;
	 private PullToRefreshListView mPullRefreshListView;	
	 private FriendNewAdapter fAdapter;
	 private post mPost;
	 private List<Friend> friendList;
	 private ProgressDialog progressDialog; 
	 private TextView alert;
	 /**
	  * True when no pull-up load is running. onRefresh clears it before starting a task, and
	  * onPostExecute sets it again, so repeated pulls during a load start no second request.
	  */
	 private boolean poststatus=true;
	 private int position;
	 /**
	  * The accept or ignore choice from the last callSnsFriendDone call; onPostExecute shows the
	  * accept toast only when it is 1.
	  */
	 private int pass=0;
	 private int fuserId=0;
     
	 	
	 	@Override
	 	public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
	    	setContentView(R.layout.friend_new_list);
	    	alert=(TextView) findViewById(R.id.alert);	
	    
	 		friendList=new ArrayList<Friend>();
	 		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.friendlist);
	 		// Only pulling up from the bottom triggers onRefresh, so the list grows page by page.
	 		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	 		
	 		// Set a listener to be invoked when the list should be refreshed.
	 		
	 		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
	 		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	 		        // Update the LastUpdatedLabel
	 		        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	 		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	 		        // isFooterShown confirms the pull came from the bottom edge.
	 		        if (mPullRefreshListView.isFooterShown() && poststatus){	 			 
	 		    	  poststatus=false;
	 		          new getNewFriendTask().execute();
	 		       }
	 		    }
	 		});	
	 		 	  
	 		// The adapter gets the same friendList instance, so the tasks fill it by changing the
	 		// list and then calling notifyDataSetChanged.
	 		fAdapter=new FriendNewAdapter(this,friendList,mPullRefreshListView);
	 		mPullRefreshListView.setAdapter(fAdapter);
	 		
            // The dialog covers only the first load; getNewFriendTask dismisses it and sets the
            // field to null so later loads skip it.
            progressDialog=new ProgressDialog(this);  		    
	 		progressDialog.setMessage("努力加载中...");
	 		progressDialog.show();
	 			
	 		new getNewFriendTask().execute();
	            
			        
	        // The right icon opens FriendMenuActivity and finishes this screen instead of keeping
	        // it on the back stack.
	        View friendAdd=findViewById(R.id.iconright);
		    friendAdd.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {	
					Intent intent = new Intent(FriendNewListActivity.this, FriendMenuActivity.class);
                	startActivity(intent);
                	FriendNewListActivity.this.finish();
					
				}
		    });
		    
		    View fback=findViewById(R.id.iconleft);
		    fback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FriendNewListActivity.this, FriendListActivity.class);
                	startActivity(intent);
                	FriendNewListActivity.this.finish();					
				}
		    });	        
	    						
	 	}
	 
	 	//加好友时候调用
	 	public void callSnsFriendDone(int itemId,int pass){
	 		// These two fields must be set before the task is built, because the task's field
	 		// initializers copy the row and the choice at that moment. With itemId 3 and pass 1,
	 		// the task keeps friendList.get(3) and 1 even if another click changes these fields
	 		// later.
	 		this.position=itemId;
	 		this.pass=pass;	
			new callFriendDoneTask().execute();							
		}
	 
		//请求友友
	    private class callFriendDoneTask extends AsyncTask<Void, Void, Void>{
	    	// Each task keeps the row, choice and result of its own click.
	    	private Friend friend=friendList.get(position);
	    	/**
	    	 * The task's own pass shadows the activity field, so onPostExecute tests this click's
	    	 * choice.
	    	 */
	    	private int pass=FriendNewListActivity.this.pass;
	    	private boolean flag=false;
			@Override
			protected Void doInBackground(Void... arg0) {				
				try{
					// Reads the row stored when the task was made; the row is only removed after
					// the server reports success.
					fuserId=friend.getUserId();					
				    // keys, values and signs are parallel by index: fuserid and pass are each sent
				    // as decimal strings.
				    String[] keys={"fuserid","pass"};	    		  				
				    String[] values = {fuserId+"",pass+""};	    			
				    String[] signs = { "true","true"};
				    mPost = new post(keys, values, signs,Config.SNS_FRIEND_DONE_URL);		
				    mPost.doPostUrl();
				    String mResult = mPost.doPost();
				    JSONObject dataJson = new JSONObject(mResult);
				    String status=dataJson.getString("status");
				    if(status!=null && status.length()>0){						    	
						if(status.equals(Config.SUCCESS)){
							flag=true;
							// Sets a shared flag in Config on success; nothing in this file reads
							// it.
							Config.newfriend=true;							
						}else{
							Log.d("post return", Utils.getStatusStr(status));
						}
				    }else{
				    	Log.d(TAG,"return status null");
				    }
				   					
					   									
				}catch (ParseException e) {
						e.printStackTrace();
				} catch (Exception e) {
						e.printStackTrace();												
				}  				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {			
				super.onPostExecute(result);
				// flag stays false on a non-success status, an empty status or any exception, and
				// each of these shows the same failure toast.
				if(flag){
					// Removes the handled row itself, wherever it now stands.
					friendList.remove(friend);
					if(pass == 1){
						Toast.makeText(FriendNewListActivity.this, "已接受", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(FriendNewListActivity.this, "已忽略", Toast.LENGTH_SHORT).show();
					}	
					fAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(FriendNewListActivity.this, "接受出现问题", Toast.LENGTH_SHORT).show();
				}	
				
			}
	    	
	    }
		    
		    //请求
	    private class getNewFriendTask extends AsyncTask<Void, Void, List<Friend>> 
	    {		    			
			/**
			 * Stays empty on success. It gets the server status text, or a fixed network message
			 * when any exception is caught.
			 */
			private String errorlog="";
			
			@Override
			protected List<Friend> doInBackground(Void... arg0) {
				// Rows are collected in a local list. Parsed rows are added to friendList only on
				// the UI thread.
				List<Friend> list=new ArrayList<Friend>();
			    try{			    			    
    			    String[] keys={"page","pagesize"};	    		  				
    			    String[] values = {page+"",pagesize+""};	    			
    			    String[] signs = { "true","true"};
    			    mPost = new post(keys, values, signs,Config.SNS_FRIEND_APPLY_LISTS_URL);			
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
 	    							// getString throws on a missing key and parseInt throws on a
 	    							// non-numeric userid. The catch below then returns the rows
 	    							// parsed so far and sets the network message.
 	    							friend.setUserId(Integer.parseInt(fo.getString("userid")));
 	    							friend.setUserName(fo.getString("username"));
 	    							friend.setPic(fo.getString("pic"));
 	    							friend.setContent(fo.getString("content"));	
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
					Toast.makeText(FriendNewListActivity.this, errorlog, Toast.LENGTH_SHORT).show();
				}
				// The empty-state text shows only when the first page is empty. An empty later
				// page keeps the rows already loaded visible.
				if( (result==null || result.size() == 0) && page == 1){
					alert.setVisibility(View.VISIBLE);
				}else{
					alert.setVisibility(View.GONE);
				}
				
				// With a full first page of 20 rows, page becomes 2 and the next pull asks for
				// page 2. With an empty result, page stays the same.
				if(result!=null && result.size() > 0){
					friendList.addAll(result);
					fAdapter.notifyDataSetChanged();
					page++;
				}
				
				// Closes the pull indicator after every load, including failed ones, so the user
				// can pull again.
				mPullRefreshListView.onRefreshComplete();
				poststatus=true;
							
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
	        // Back leads to FriendListActivity and finishes this screen. Returning true stops the
	        // default back handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK){	//后退键
	        	Intent intent = new Intent(this, FriendListActivity.class);
            	startActivity(intent);
            	finish();
            	return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }	
}
