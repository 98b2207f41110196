/*
 * Builds signed request parameters. Selected caller parameters, plus fixed key, timestamp, token
 * and userid entries, are written as "name=value". They are sorted case-insensitively, joined
 * without separators, suffixed with the token and hashed with Md5.getMD5Str. The returned map
 * carries every raw value plus the sign.
 */
package cn.dorvodex.util;

import cn.dorvodex.config.Config;
import cn.dorvodex.config.Env;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ParamUtil {

    /**
     * 参数排序并生成签名
     * @param keys
     * @param values
     * @param signs
     * @return
     */
    public static Map<String,String> getParam(String[] keys, String[] values, String[] signs){
        String sign = "";
        String param = "";
        Map<String, String> map = new HashMap<String, String>();
        String[] arr = new String[keys.length+4];
        for(int i=0;i<keys.length;i++){
            // Only keys whose signs[i] is "true" enter the signature, and only their values are
            // URL-encoded. Other keys become empty strings that add nothing to the joined text.
            // signs must be at least as long as keys.
            if(signs[i] != null && signs[i].equals("true")) {
                try {
                    param = keys[i] + "=" + URLEncoder.encode(values[i], "UTF-8");
                    arr[i] = param;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else
            {
                param = "";
                arr[i] = param;
            }
        }
        // One millisecond timestamp is shared by the signed text and the map, so both agree.
        String timestamp = Calendar.getInstance().getTimeInMillis()+"";
        arr[keys.length + 0] = "key=" + Env.MOBILE_KEY;
        arr[keys.length + 1] = "timestamp=" + timestamp;
        arr[keys.length + 2] = "token=" + Config.token;
        arr[keys.length + 3] = "userid=" + Config.userid;

        //排序
        Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
        String s = "";
        for(int i=0;i<arr.length;i++){
            s = s + arr[i];
        }

        //生成签名
        sign = Md5.getMD5Str(s + Config.token);
        for(int i=0;i<keys.length;i++){
            map.put(keys[i],values[i]);
        }
        map.put("key",Env.MOBILE_KEY);
        map.put("timestamp", timestamp);
        map.put("token", Config.token);
        map.put("userid", Integer.toString(Config.userid));
        map.put("sign",sign);
        return map;
    }

}
