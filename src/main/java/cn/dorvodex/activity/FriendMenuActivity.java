/*
 * Shows a menu of ways to add friends, each opening its own screen, and returns to the friend list
 * from the top-left icon or the back key. FriendListActivity finishes itself when it opens this
 * menu, so both return paths start a new FriendListActivity and finish this one.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class FriendMenuActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_menu);
		
		View fback = findViewById(R.id.iconleft);
		fback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FriendMenuActivity.this, FriendListActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * These screens open without finishing this one, so backing out of them returns here.
	 */
	public void setMenuClick(View v) {
		switch (v.getId()) {
		
		case R.id.openTelAdd:
			Intent intent1 = new Intent(this, FriendSearchActivity.class);
			startActivity(intent1);
			
			break;
		case R.id.openContactsAdd:
			Intent intent2 = new Intent(this, FriendContactsActivity.class);
			startActivity(intent2);
			
			break;
		case R.id.openWeiXinAdd:
			Intent intent3 = new Intent(this, FriendShareActivity.class);
			startActivity(intent3);
			
			break;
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

		if (keyCode==event.KEYCODE_BACK) {
			// Same as the top-left icon: a new friend list replaces this screen, which loads its
			// friends again from the first page.
			Intent intent = new Intent(FriendMenuActivity.this, FriendListActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	} 
}
