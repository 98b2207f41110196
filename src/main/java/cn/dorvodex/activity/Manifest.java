/*
 * Holds a single permission-name string constant inside a nested permission class.
 */
package cn.dorvodex.activity;

public final class Manifest {
    public static final class permission {
        /**
         *  百度 地图定位服务
         */
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
