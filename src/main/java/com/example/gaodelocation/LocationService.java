/*
 * Runs continuous AMap location as a foreground service that holds a partial wake lock and a
 * low-priority notification from onCreate until onDestroy. The module starts it with an "options"
 * JSON string extra and binds to it. onCreate builds the client with default settings, and
 * onStartCommand rebuilds it with the options it received. Through LocalBinder, the bound caller
 * installs a LocationListener and calls startTracking. amapLocationListener sends each SDK result
 * to onLocationUpdated or onLocationError depending on the error code. isTracking keeps repeated
 * start and stop calls from reaching the client twice.
 */
package com.example.gaodelocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位服务
 * 功能：
 * 1. 管理 Android 后台生命周期
 * 2. 显示前台通知（Foreground）
 * 3. 接收高德定位并转发回 uni-app
 * 4. 持久电源锁（WakeLock）维持后台运行
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";
    /**
     * The same channel id is used to create the channel and to build the notification on Android
     * 8.0 and later.
     */
    private static final String CHANNEL_ID = "location_channel";
    /**
     * Passed to startForeground; it only has to be non-zero and stay stable within this service.
     */
    private static final int NOTIFICATION_ID = 1001;

    private AMapLocationClient locationClient;
    /**
     * While this is null, amapLocationListener drops every result.
     */
    private LocationListener locationListener;
    /**
     * Read only by initLocationClient, so a change takes effect when the client is rebuilt.
     */
    private JSONObject currentOptions;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tracks whether startLocation is in effect, so startTracking and stopTracking act only on a
     * real state change.
     */
    private boolean isTracking = false;
    
    private final IBinder binder = new LocalBinder();

    /**
     * The module sets this on connect and clears it with null on disconnect.
     */
    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    public void setCurrentOptions(JSONObject options) {
        this.currentOptions = options;
        // The client reads the options only when it is built, so a running one is rebuilt with
        // them; tracking resumes on the new client if it was on.
        if (locationClient != null) {
            // Saved first, because stopTracking resets isTracking to false.
            boolean wasTracking = isTracking;
            stopTracking();
            // The old client is destroyed before initLocationClient replaces the field.
            locationClient.onDestroy();
            initLocationClient();
            if (wasTracking) {
                startTracking();
            }
        }
    }


    /**
     * 定位监听器接口
     */
    public interface LocationListener {
        /**
         * Called only for results whose error code is 0.
         */
        void onLocationUpdated(AMapLocation location);
        /**
         * Receives AMap's error code and text, or -1 when the client could not be built.
         */
        void onLocationError(int errorCode, String errorInfo);
    }

    /**
     * 本地绑定器
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service instance.
         */
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built with the defaults; onStartCommand rebuilds it with the options the module sent.
        initLocationClient();
        // The wake lock is held whether or not tracking is on, until onDestroy.
        acquireWakeLock();
        // The service is made foreground right away with the notification built below.
        startForeground(NOTIFICATION_ID, createNotification());
        Log.d(TAG, "定位服务已创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "定位服务已启动");
        // After a restart the intent is null and the client keeps its options.
        if (intent != null && intent.hasExtra("options")) {
            // The string comes from currentOptions.toJSONString() in the module.
            setCurrentOptions(JSONObject.parseObject(intent.getStringExtra("options")));
        }
        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY; // 服务被系统杀死后自动重启
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "定位服务已绑定");
        // Every bind gets the same LocalBinder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released before the client is stopped and destroyed.
        releaseWakeLock();
        stopTracking();
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        Log.d(TAG, "定位服务已销毁");
    }

    /**
     * 初始化高德定位客户端
     */
    private void initLocationClient() {
        // 在创建 AMapLocationClient 之前调用
        AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
        // Consent is reported each time a client is built, separately from the module's
        // once-per-process flag.
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption locationOption = new AMapLocationClientOption();

            // 配置定位参数
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // fastjson gives 0 for a missing key, so a missing or 0 interval gives 5000 ms, and
            // {"interval":3000} gives 3000 ms.
            if (currentOptions != null) {
                long interval = currentOptions.getLongValue("interval");
                locationOption.setInterval(interval != 0 ? interval : 5000);
            } else {
                locationOption.setInterval(5000); // 默认 5 秒
            }
            locationOption.setNeedAddress(true);
            // Keeps the client reporting repeatedly until stopLocation.
            locationOption.setOnceLocation(false); // 非单次定位
            locationOption.setWifiActiveScan(true);
            locationOption.setMockEnable(false); // 禁用模拟位置
            locationOption.setLocationCacheEnable(false); // 禁用定位缓存
            locationOption.setSensorEnable(true); // 启用传感器
            // Fixed at 20000 ms here; only the single-shot path reads a timeout from its options.
            locationOption.setHttpTimeOut(20000);

            locationClient.setLocationOption(locationOption);
            locationClient.setLocationListener(amapLocationListener);

            Log.d(TAG, "定位客户端已初始化");
        } catch (Exception e) {
            // The error is reported only if a listener is set; during onCreate none is, so a
            // failure there is silent.
            if (locationListener != null) {
                locationListener.onLocationError(-1, "初始化定位客户端失败: " + e.getMessage());
            }
        }
    }

    /**
     * 定位监听器
     */
    private final AMapLocationListener amapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A null location, or no registered listener, drops the result.
            if (location != null && locationListener != null) {
                if (location.getErrorCode() == 0) {
                    // 定位成功
                    locationListener.onLocationUpdated(location);
                } else {
                    // 定位失败
                    locationListener.onLocationError(
                        location.getErrorCode(),
                        location.getErrorInfo()
                    );
                }
            }
        }
    };

    /**
     * 启动定位
     */
    public void startTracking() {
        // Requires a built client; a repeated call while tracking does nothing.
        if (locationClient != null && !isTracking) {
            locationClient.startLocation();
            isTracking = true;
            Log.d(TAG, "定位已启动");
        }
    }

    /**
     * 停止定位
     */
    public void stopTracking() {
        // Does nothing when tracking is already off or there is no client.
        if (locationClient != null && isTracking) {
            locationClient.stopLocation();
            isTracking = false;
            Log.d(TAG, "定位已停止");
        }
    }

    /**
     * 申请 WakeLock（持久电源锁）
     * 保持 CPU 活跃
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, // CPU 始终保持活跃
            "LocationService:WakeLock"
        );
        // Acquired with no timeout, so it stays held until releaseWakeLock runs.
        wakeLock.acquire();
        Log.d(TAG, "WakeLock已获取");
    }

    /**
     * 释放 WakeLock
     */
    private void releaseWakeLock() {
        // The isHeld check keeps a lock that was never acquired from being released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "WakeLock已释放");
        }
    }

    /**
     * 创建前台通知
     */
    private Notification createNotification() {
        NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 及以上需要创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, recreating a channel with an existing id does not make a
            // duplicate.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "位置服务",
                NotificationManager.IMPORTANCE_LOW // 低优先级，减少干扰
            );
            channel.setDescription("后台定位服务");
            notificationManager.createNotificationChannel(channel);
        }

        // 构建通知
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before Android 8.0 the builder takes no channel, so setPriority sets the importance
            // instead.
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        return builder
            .setContentTitle("后台定位运行中")
            .setContentText("正在获取位置信息...")
            .setSmallIcon(getApplicationInfo().icon)
            .setPriority(Notification.PRIORITY_LOW)
            .build();
    }
}
