/*
 * Shows a web page whose address arrives as the "uid" query parameter of a custom-scheme intent
 * URI, with the page title in the header and a back button that finishes. extractUidFromUri builds
 * mUrl and appends Config.WEB_URL_KEY as a query parameter. The WebViewClient sends non-http links
 * to other apps when one can handle them, hands ".apk" links to ACTION_VIEW and loads everything
 * else in place. checkInstall's result is stored in install, which onPageFinished reads.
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

public class MentionsActivity extends Activity {
	
	private String mUrl;
	private String titleF;
	
	
	WebView webView;
	TextView ietitle;
	
	
    /**
     * Only the scheme of this URI is compared against incoming intents; its host is not checked.
     */
    private static final Uri PROFILE_URI = Uri.parse("cn.dorvodex.paike://message_private_url");

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_skip);
				
		View iegoback=findViewById(R.id.iconleft);//返回
		webView = (WebView)findViewById(R.id.set_webView1);//网页
		ietitle=(TextView)findViewById(R.id.skip_title);//标题
		ietitle.setText("正在转入中...");
		
		this.extractUidFromUri();
		webView.setVisibility(View.VISIBLE);
		
		try{
			 
		        WebSettings webSettings = webView.getSettings();
		        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		        webView.getSettings().setSupportZoom(true);
		        webView.getSettings().setBuiltInZoomControls(true);
		        webView.requestFocus();
				webView.loadUrl(mUrl);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {                     
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,String url) {  //获得通知的url并展开 
						// Non-http schemes launch only when checkInstall finds a handler, since
						// startActivity with no matching Activity throws
						// ActivityNotFoundException.
						if(url != null &&!url.startsWith("http")){   
							Uri uri = Uri.parse(url);
							Context context = MentionsActivity.this;
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			                install=checkInstall(context,intent);
			                if (install) {
			                	context.startActivity(intent);
							}
		        		} else {
		        			if(url != null &&url.endsWith(".apk")){
			        			Uri uri = Uri.parse(url);
								Context context = MentionsActivity.this;
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				                install=checkInstall(context,intent);
				                context.startActivity(intent);
		        			}else{
								view.loadUrl(url);
		        			}
						}  
						// Returning true stops the WebView from loading the URL itself; in-page
						// links are loaded explicitly by view.loadUrl instead.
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
		        		// 设置当前的title  
        				ietitle.setText(view.getTitle());
        				// Once an external app has been launched, install stays true, and any
        				// later finished page whose URL contains both "act" and "channel" is
        				// backed out of.
        				if(install&&url!=null&&url.indexOf("act")!=-1&&url.indexOf("channel")!=-1){
        					webView.goBack();
        				}
        			}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
				
		iegoback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
    /**
     * 获取url
     */
    private void extractUidFromUri() {
        Uri uri = getIntent().getData();
        if (uri != null && PROFILE_URI.getScheme().equals(uri.getScheme())) {
        	mUrl=uri.getQueryParameter("uid");
        }
        // mUrl stays null when the intent has no data, has a different scheme or lacks a "uid"
        // parameter.
        if(mUrl==null){
        	finish();
        	return;
        }
        
        if(mUrl.indexOf("www")==0){
        	mUrl="http://"+mUrl;
        }else if(mUrl.indexOf("https")==0){
        	String bUid=mUrl.substring(5, mUrl.length());
        	mUrl="https"+bUid;
        }
        //添加参数
        if(mUrl.indexOf("?")!=-1){
        	mUrl=mUrl+"&"+Config.WEB_URL_KEY;
        }else{
        	mUrl=mUrl+"?"+Config.WEB_URL_KEY;
        }
        
    }
	boolean install=false;
	
	//判断是否有可处理该跳转的应用
	   private boolean checkInstall(final Context ctx,final Intent intent) {
		    PackageManager pm = ctx.getPackageManager();
		    List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		    // True when at least one Activity resolves the intent.
		    return list.size() > 0;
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
