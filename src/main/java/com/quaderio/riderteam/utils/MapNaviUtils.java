/*
 * Checks whether the Gaode or Baidu map app is installed by scanning installed package names,
 * converts coordinates between BD-09 and GCJ-02, and launches driving routes in either app through
 * a view intent with a custom-scheme URI. The Baidu launcher converts its inputs from GCJ-02 to
 * BD-09 before building the URI. The Gaode launcher passes its coordinates through unchanged. Both
 * launchers call startActivity with the package pinned, so if that app is absent Android throws
 * ActivityNotFoundException.
 */
package com.quaderio.riderteam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Android 调用百度和高德地图 方法
 */

public class MapNaviUtils {
    // 百度地图客户端下载地址
    public final static String DOWNLOAD_BAIDU_MAP = "http://map.baidu.com/zt/client/index/";
    // 高德地图 下载地址
    public final static String DOWNLOAD_GAODE_MAP = "https://mobile.amap.com/";


    /**
     * These package names serve both the install lookup and pinning each launch intent to one app.
     */
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";


    public static boolean isGdMapInstalled(Context context){
        return isInstallPackage(context, PN_GAODE_MAP);
    }


    public static boolean isBaiduMapInstalled(Context context){
        return isInstallPackage(context, PN_BAIDU_MAP);
    }
    /**
     * 判断指定包名是否存在
     * 注：使用上面常量，分别判断
     */
    private static boolean isInstallPackage(Context context, String packageName) {
        // Flag 0 asks for no extra package details. The list is scanned in order and the first
        // exact name match returns true. A null or empty list returns false.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo != null && !pinfo.isEmpty()) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (packageName.equals(pinfo.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * 百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
     * 百度——>高德
     */
    public static LatLng BD09ToGCJ02(LatLng bd) {

        // Subtracts the fixed offsets, corrects the radius and angle by small sine and cosine
        // terms of the shifted values, then converts back from polar form. LatLng takes latitude
        // first, so tempLat is passed before tempLon.
        double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double tempLat = z * Math.sin(theta);
        double tempLon = z * Math.cos(theta);
        return new LatLng(tempLat,tempLon);
    }


    /**
     * 百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
     * 高德——>百度
     */
    public static LatLng GCJ02ToBD09(LatLng gcj){
        // Runs the inverse steps in reverse order. The polar corrections are added instead of
        // subtracted, and the fixed offsets are added back only after converting from polar form.
        double z = Math.sqrt(gcj.longitude * gcj.longitude + gcj.latitude * gcj.latitude) + 0.00002 * Math.sin(gcj.latitude * 52.35987755982988);
        double theta = Math.atan2(gcj.latitude, gcj.longitude) + 0.000003 * Math.cos(gcj.longitude * 52.35987755982988);
        return new LatLng(z * Math.sin(theta) + 0.006,z * Math.cos(theta) + 0.0065);
    }


    public static void openGaoDeNavi(Context context, double startLat, double startLon,
                                     String startName, double endLat, double endLon, String poiname) {
        StringBuilder stringBuilder = new StringBuilder();
        String uri = "amapuri://route/plan?sourceApplication=quaderio-rider";
        // Only a start latitude of exactly 0 drops the whole start block, including the name;
        // startLon is never checked.
        if (0  != startLat) {
            stringBuilder.append("&sname=");
            stringBuilder.append(Uri.encode(startName));
            stringBuilder.append("&slat=");
            stringBuilder.append(startLat);
            stringBuilder.append("&slon=");
            stringBuilder.append(startLon);
        }
        stringBuilder.append("&dlat=");
        stringBuilder.append(endLat);
        stringBuilder.append("&dlon=");
        stringBuilder.append(endLon);
        stringBuilder.append("&dname=");
        // Names are URI-encoded so spaces or Chinese characters cannot break the query.
        // Coordinates are appended as raw double text.
        stringBuilder.append(Uri.encode(poiname));
        stringBuilder.append("&dev=");
        stringBuilder.append(0);
        uri = uri + stringBuilder.toString();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting the package limits resolution to that one app rather than offering a chooser.
        intent.setPackage(PN_GAODE_MAP);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }


    /**
     * 开启百度地图导航
     */
    public static void openBaiDuNavi(Context context, double startLat, double startLon,
                                     String startName, double endLat, double endLon, String poiname) {

        double []latlng = new double[2];
        // The destination is treated as GCJ-02 and converted to BD-09, the system this URI is
        // built in.
        LatLng baiduEnd = GCJ02ToBD09(new LatLng(endLat, endLon));
        latlng[0] = baiduEnd.latitude;
        latlng[1] = baiduEnd.longitude;

        //如果要从自定义位置开始，需加上此行
        double[] myLocation = new double[2];

        StringBuilder uri = new StringBuilder("baidumap://map/direction?mode=driving&");

        // This uses the same zero test as the Gaode launcher, and the start point goes through the
        // same GCJ-02 to BD-09 conversion.
        if(startLat != 0){
            LatLng baiduStart = GCJ02ToBD09(new LatLng(startLat, startLon));

            myLocation[0] = baiduStart.latitude;
            myLocation[1] = baiduStart.longitude;

            //地点名称可任意
            uri.append("origin=latlng:"+myLocation[0]+","+myLocation[1]+"|name:" + Uri.encode(startName));
        }
        // The destination is always appended in the form latlng:lat,lng|name:encodedName, using
        // the converted BD-09 values.
        uri.append("&destination=latlng:"+latlng[0]+","+latlng[1]+"|name:" + Uri.encode(poiname));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_BAIDU_MAP);
        intent.setData(Uri.parse(uri.toString()));
        context.startActivity(intent);
    }


}
