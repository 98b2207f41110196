/*
 * Shows a web page in a WebView titled from the "title" extra, loading the "url" extra or, when
 * that is empty, an address built from the launching URI's "uid" query parameter. Link taps are
 * intercepted. Non-http URLs are handed to another app when one can view them, http URLs ending in
 * .apk are sent out as a view intent, and everything else loads in place. The install flag set
 * during interception later makes onPageFinished go back from pages whose URL contains both "act"
 * and "channel".
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.dorvodex.config.Config;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SetSkipActivity extends Activity {
	private String titleF;
	WebView webView;
	private String mUrl;
	/**
	 * Only the scheme of this URI is used, to recognise a launching URI that carries a uid.
	 */
	private static final Uri PROFILE_URI = Uri.parse("cn.dorvodex.paike://message_private_url");
	TextView ietitle;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_skip);
		View iegoback = findViewById(R.id.iconleft);
		webView = (WebView) findViewById(R.id.set_webView1);
		titleF = getIntent().getStringExtra("title");
		ietitle = (TextView) findViewById(R.id.skip_title);
		mUrl = getIntent().getStringExtra("url");
        // With no url extra the address comes from the intent data; if none is found,
        // extractUidFromUri calls finish, but onCreate still runs to its end.
        if (mUrl == null || mUrl.length() == 0) {
            extractUidFromUri();
        }
		webView.setVisibility(View.VISIBLE);
		try {
			WebSettings webSettings = webView.getSettings();
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.requestFocus();
			webView.loadUrl(mUrl);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient(){
				 @Override
	             public boolean shouldOverrideUrlLoading(WebView view, String url) {
					 // Non-http schemes are opened only when some activity resolves them and are
					 // dropped otherwise; returning true always keeps the WebView from loading the
					 // URL itself.
					 if(url!=null&&!url.startsWith("http")){
						Uri uri = Uri.parse(url);
						Context context = SetSkipActivity.this;
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						install = checkInstall(context, intent);
						if(install){
							context.startActivity(intent);
						}
					 }else if(url!=null&&url.endsWith(".apk")){
						 Uri uri = Uri.parse(url);
							Context context = SetSkipActivity.this;
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							install = checkInstall(context, intent);
							context.startActivity(intent);
					 }else{
						 view.loadUrl(url);
					 }
					 return true;
	             }
				 @Override
				 public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
					 super.onPageStarted(view, url, favicon);
					 ietitle.setText("正在转入中...");
				 }
				 @Override
	             public void onPageFinished(WebView view, String url) {
					 ietitle.setText(titleF);
					 if(install){
						 // Once an external handler has been found, a finished page whose URL
						 // contains both "act" and "channel" is popped with goBack.
						 if(url!=null&&url.indexOf("act")!=-1&&url.indexOf("channel")!=-1){
							 webView.goBack();									
						 }
					}
	            }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		iegoback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SetSkipActivity.this.finish();
			}

		});            
	}
	/**
	 * Written only by the non-http and .apk branches and never cleared by in-place loads, so one
	 * intercepted link affects every later onPageFinished.
	 */
	boolean install = false;
	private void extractUidFromUri() {
        Uri uri = getIntent().getData();
        if (uri != null && PROFILE_URI.getScheme().equals(uri.getScheme())) {
            mUrl = uri.getQueryParameter("uid");
        }
        if(mUrl == null){
        	finish();
        	return;
        }
        if(mUrl.indexOf("www")==0){
        	mUrl = "http://"+mUrl;
        }
        if(mUrl.indexOf("?")==-1){
        	mUrl = mUrl+"?"+Config.WEB_URL_KEY;
        }else{
        	mUrl = mUrl+"&"+Config.WEB_URL_KEY;
        }
    }
	 /**
	  * True when at least one installed activity can handle the intent.
	  */
	 private boolean checkInstall(Context context, Intent intent) {
		PackageManager mPackageManager = context.getPackageManager();
		List<ResolveInfo> activities = mPackageManager.queryIntentActivities(intent, 0);
		return activities.size() > 0;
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
}
