/*
 * Converts each WzOutLocation into a Waypoint tagged with the app key, device id and track id
 * fixed at construction. It stores the waypoint as JSON text through the shared WzDBHelper and
 * leaves sending to the WzLocationUploader it owns. Rows pile up in the database until that
 * uploader deletes the ones it sent; quit stops the uploader but keeps the rows.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzLocationUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.Waypoint;

import java.util.Map;

/**
 * Stores locations of one track as JSON waypoint rows and owns the uploader that sends them.
 */
public class WzLocationService {

    private String mAppKey;

    private Long mTrackId;

    private String mDeviceId;

    private WzDBHelper mWzDBHelper;

    private WzLocationUploader mWzLocationUploader;

    public WzLocationService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType) {
        // Without a server config, the uploader falls back to the built-in upload settings.
        this(context, appKey, trackId, deviceId,
                new WzLocationUploader(context, appKey, appSecret, deviceId, wzSdkType));
    }

    public WzLocationService(Context context, String appKey, String appSecret, Long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        this(context, appKey, trackId, deviceId,
                new WzLocationUploader(context, appKey, appSecret, serverConfig));
    }

    private WzLocationService(Context context, String appKey, Long trackId, String deviceId, WzLocationUploader wzLocationUploader) {
        this.mAppKey = appKey;
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;
        this.mWzDBHelper = WzDBHelper.getInstance(context);
        this.mWzLocationUploader = wzLocationUploader;
    }

    /**
     * Fix quality, satellites in use and differential age come from the location's extra map.
     */
    public void insertLocation(WzOutLocation wzOutLocation) {
        Waypoint waypoint = new Waypoint();
        waypoint.setAk(mAppKey);
        waypoint.setDid(mDeviceId);
        waypoint.setTid(mTrackId);
        // ut is when the row is made; ct below is the location's own time, so the two can differ.
        waypoint.setUt(System.currentTimeMillis());
        waypoint.setLat(wzOutLocation.getLatitude());
        waypoint.setLon(wzOutLocation.getLongitude());
        waypoint.setAl(wzOutLocation.getAltitude());
        waypoint.setSp(wzOutLocation.getSpeed());
        waypoint.setHead(wzOutLocation.getBearing());
        waypoint.setCt(wzOutLocation.getTime());
        // Accuracy is stored as text, so 3.5 becomes "3.5".
        waypoint.setAcu(String.valueOf(wzOutLocation.getAccuracy()));
        waypoint.setPs(wzOutLocation.getProvider());

        Map<String, String> extraMap = wzOutLocation.getExtraMap();
        // Without an extra map, fix quality, satellites in use and differential age are left unset
        // on the waypoint.
        if (null != extraMap) {
            waypoint.setFs(toInt(extraMap.get(WzOutLocation.FIX_QUALITY)));
            waypoint.setSiu(toInt(extraMap.get(WzOutLocation.SATELLITES_IN_USE)));
            waypoint.setDa(toInt(extraMap.get(WzOutLocation.DGPS_AGE)));
        }

        // WzLocationUploader later sends this JSON text as it is.
        mWzDBHelper.insertWaypoint(JSON.toJSONString(waypoint));
    }

    private static int toInt(String value) {
        // A missing key gives 0; text that is not a whole number throws NumberFormatException, and
        // no row is inserted.
        return null == value ? 0 : Integer.parseInt(value);
    }

    public void quit() {
        mWzLocationUploader.quit();
    }
}
