/*
 * Answers connectivity questions through ConnectivityManager using a stored Context: whether an
 * active network is available, its type name, and a coarse "2g" or "3g" label for mobile links. A
 * lazily created shared instance keeps the Context from its first getInstance call. The
 * constructor is also public, so separate instances can exist.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtil {
	
	/**
	 * Later getInstance calls ignore their Context argument once this is set.
	 */
	private static NetUtil instance;
	
    private Context context;

    public NetUtil(Context context) {
        this.context = context;
    }
    
    /**
     * 判断是否联网
     * @return
     */
    public boolean checkNetwork() {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the result stays false and isAvailable is never called.
		if (cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}
    
  
    /**
     * 获取网络类型(2g,3g,wifi)
     */
    public String getNetState() {
      ConnectivityManager manager = (ConnectivityManager)
      context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
        NetworkInfo info = manager.getActiveNetworkInfo();
        // An empty string means no active network, matching what getNetwork returns.
        if (info == null)
            return "";
        String type = info.getTypeName();
        
        if(type !=null && type.equalsIgnoreCase("mobile")) {
          TelephonyManager mTelephonyMgr = (TelephonyManager)
          this.context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyMgr.getNetworkType();
      // GPRS, EDGE, 1xRTT and CDMA count as "2g". Every other mobile type, including unknown ones,
      // becomes "3g". Non-mobile type names pass through unchanged.
      if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_1xRTT || networkType == TelephonyManager.NETWORK_TYPE_CDMA)
        type = "2g";
      else
        type = "3g";
    }
        return type;
    }

	public static NetUtil getInstance(Context context){
    	if(instance == null)
    		instance = new NetUtil(context);
    	return instance;
    }
    
    /**
     * 获取网络类型
     */
    public String getNetwork(){
    	ConnectivityManager cwjManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
    	String typename = "";
    	if(cwjManager.getActiveNetworkInfo()!=null){
    		typename = cwjManager.getActiveNetworkInfo().getTypeName();
    	}
    	return typename;
    }
}
