/*
 * Gives uni-app JavaScript single-shot and continuous AMap location. singleLocation stores its
 * options and callback, asks for location permission if it is missing, checks that system location
 * is on, and then runs a one-shot AMap client that reports one result and is destroyed.
 * startLocation follows the same permission and switch checks, then starts and binds
 * LocationService. Once connected, fixes arrive as global events and through the kept-alive
 * callback from setLocationCallback. onRequestPermissionsResult resumes whichever flow was
 * waiting, using request codes and waiting flags. Static fields hold the one-shot client, its
 * callback, the bound service and the privacy flag, so every module instance shares them.
 */
package com.example.gaodelocation;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * uni-app 高德地图定位模块
 * 完整功能：
 * 1. 权限申请（前台/后台）
 * 2. 系统定位开关检查
 * 3. Activity & Service 生命周期管理
 * 4. 前台通知
 * 5. 电源锁保持后台定位
 */
public class LocationModule extends UniModule {

    private static final String TAG = "UniLocationModule";
    /**
     * Used only by requestPermissions; onRequestPermissionsResult branches on 1011, 1012 and 1013.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * onRequestPermissionsResult routes results by request code, so every code here must differ
     * from the others.
     */
    private static final int REQUEST_FOREGROUND_LOCATION = 1011; // 前台定位权限请求
    private static final int REQUEST_BACKGROUND_LOCATION = 1012; // 后台定位权限单独请求码
    /**
     * Sent in the "error" field when LocationUtils reports that system location is off, for both
     * single-shot and continuous requests.
     */
    private static final int ERROR_CODE_LOCATION_DISABLED = 10001; // 系统定位服务未开启
    /**
     * Used on the continuous path; a single-shot denial reports 403 instead.
     */
    private static final int ERROR_CODE_LOCATION_REFUSE = 10002; // 定位权限被拒绝
    private static final int REQUEST_SINGLE_LOCATION = 1013; // 单次定位权限请求码
    
    /**
     * Static, so the privacy calls run once per process for all module instances, not once per
     * instance.
     */
    private static boolean isPrivacySet = false;
    
    // 单次定位客户端
    private static AMapLocationClient singleLocationClient = null;
    // 单次定位配置参数
    private JSONObject singleOptions;
    // 单次定位回调
    private static UniJSCallback singleLocationCallback;
    
    // 连续定位相关变量
    private JSONObject currentOptions;
    // 保存开始定位时的回调
    private UniJSCallback startCallback;
    /**
     * Static and shared by all module instances; set in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private static LocationService locationService;
    /**
     * True from a successful bindService until stopLocation or a disconnect; stopLocation calls
     * unbindService only while it is true.
     */
    private boolean isBound = false;
    /**
     * Gets every continuous fix and stays registered until it is replaced.
     */
    private UniJSCallback locationCallback;
    /**
     * Lets handleSingleLocationPermissionResult ignore REQUEST_SINGLE_LOCATION results that
     * singleLocation did not ask for.
     */
    private boolean waitingForSinglePermission = false; // 标记是否正在等待单次定位权限
    /**
     * onRequestPermissionsResult drops continuous-path results unless startLocation set this flag.
     */
    private boolean waitingForPermission = false; // 标记是否正在等待连续定位权限


    // ==================== 公共方法 ====================

    /**
     * 确保隐私合规设置 (通用方法)
     */
    private void ensurePrivacyCompliance() {
        // The check runs on every location start, but the two SDK calls run only until one attempt
        // gets through without an exception.
        if (!isPrivacySet) {
            try {
                // The application context is passed so the SDK keeps no Activity reference.
                Context context = mUniSDKInstance.getContext().getApplicationContext();
                // 1. 告知定位SDK隐私政策已展示
                AMapLocationClient.updatePrivacyShow(context, true, true);
                // 2. 告知定位SDK用户已同意隐私政策
                AMapLocationClient.updatePrivacyAgree(context, true);
                // Set only after both calls return; if either throws, the flag stays false and the
                // next request tries again.
                isPrivacySet = true;
                Log.i(TAG, "隐私合规设置完成");
            } catch (Exception e) {
                // A failure here is only logged, and the location request goes ahead anyway.
                Log.e(TAG, "隐私合规设置失败: " + e.getMessage(), e);
            }
        }
    }
    
    // ==================== 1. 单次定位 ====================

    /**
     * 启动单次定位
     * @param callback 定位结果回调
     */
    @UniJSMethod(uiThread = true)
    public void singleLocation(JSONObject options, final UniJSCallback callback) {
        // 保存回调以便在权限回调中使用
        singleLocationCallback = callback;
        // Kept in a field because checkSystemSingleLocation and doSingleLocation read
        // singleOptions later, possibly after an asynchronous permission result.
        this.singleOptions = options;
        // 第一步：检查定位权限
        if (!PermissionUtils.checkLocationPermission(mUniSDKInstance.getContext())) {
            // 没有权限，记录状态并申请定位权限
            waitingForSinglePermission = true;
            // The flow continues in onRequestPermissionsResult, which passes the result to
            // handleSingleLocationPermissionResult.
            requestSingleLocationPermission();
            return;
        }
        // Permission is already granted, so the flow goes straight to the system-switch check and
        // then to doSingleLocation.
        checkSystemSingleLocation();
    }
        
    /**
     * 执行单次定位的核心逻辑
     */
    private void doSingleLocation(JSONObject options, final UniJSCallback callback) {
        // 确保隐私合规设置
        ensurePrivacyCompliance();
        
        // 销毁可能存在的旧客户端
        if (singleLocationClient != null) {
            // A new single request replaces any one-shot client still running from an earlier
            // call.
            singleLocationClient.stopLocation();
            singleLocationClient.onDestroy();
            singleLocationClient = null;
        }

        // Any exception from here on, including a null singleOptions when the timeout is read, is
        // reported to the callback with code -1.
        try {
            // 解析配置参数
            long timeout = singleOptions.getLongValue("timeout");
            // fastjson getLongValue gives 0 for a missing key, so {} gives 20000 ms and
            // {"timeout":8000} gives 8000 ms.
            if (timeout == 0) {
                timeout = 20000;
            }
            Context context = mUniSDKInstance.getContext();
            // Built from the module context, while the privacy calls above used the application
            // context.
            singleLocationClient = new AMapLocationClient(context);
            AMapLocationClientOption singleOption = new AMapLocationClientOption();
            singleOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 高精度模式
            // Asks the SDK for the latest single fix rather than a stream of updates.
            singleOption.setOnceLocationLatest(true); // 设置单次精确定位
            singleOption.setNeedAddress(true); // 设置是否返回地址信息
            singleOption.setWifiScan(true); // 设置是否开启WiFi强制刷新
            singleOption.setMockEnable(false); // 设置是否允许模拟位置
            singleOption.setLocationCacheEnable(false); // 禁用定位缓存
            // The timeout from the options applies only to the SDK's network requests, in
            // milliseconds.
            singleOption.setHttpTimeOut(timeout); // 设置网络请求超时时间
            singleOption.setSensorEnable(true); // 设置是否使用传感器
            singleLocationClient.setLocationOption(singleOption);
            // 设置定位监听器
            singleLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    // Runs once for the first result; the handler then destroys the client.
                    handleSingleLocationResult(location);
                }
            });
            // 启动定位
            singleLocationClient.startLocation();
            Log.d(TAG, "单次定位已启动");
        } catch (Exception e) {
            Log.e(TAG, "单次定位初始化失败: " + e.getMessage());
            // singleLocationCallback is static, so this reaches the callback of the most recent
            // singleLocation call.
            if (singleLocationCallback != null) {
                singleLocationCallback.invoke(createErrorResult(
                    -1, "定位初始化失败: " + e.getMessage()));
            }
        }
    }
        
    /**
     * 请求单次定位权限
     */
    private void requestSingleLocationPermission() {
        // The cast assumes the uni-app context is an Activity; any other context throws
        // ClassCastException.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        PermissionUtils.requestLocationPermission(activity, REQUEST_SINGLE_LOCATION);
    }
     
    /**
     * 处理单次定位结果
     */
    private void handleSingleLocationResult(AMapLocation location) {
        // 检查定位结果
        if (singleLocationCallback != null) {
            // AMap uses error code 0 for success; any other code, or a null location, takes the
            // error branch.
            if (location != null && location.getErrorCode() == 0) {
                // 定位成功，返回定位结果
                JSONObject result = new JSONObject();
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                result.put("accuracy", location.getAccuracy());
                result.put("address", location.getAddress());
                result.put("time", location.getTime());
                result.put("locationType", location.getLocationType());
                if (singleLocationCallback != null) {
                    // Sent as a JSON string, while continuous fixes are sent as a Map.
                    singleLocationCallback.invoke(result.toString());
                }
                
            } else {
                // 定位失败，返回错误信息
                String errorInfo = location == null ? "未知错误" : 
                    location.getErrorInfo();
                // A null location is reported as code -1 with the generic text.
                int errorCode = location == null ? -1 : location.getErrorCode();
                
                if (singleLocationCallback != null) {
                    singleLocationCallback.invoke(createErrorResult(errorCode, errorInfo));
                }
                
            }
            
            // 释放定位客户端资源
            if (singleLocationClient != null) {
                // The client is released after its first result, so each request delivers at most
                // one result.
                singleLocationClient.stopLocation();
                singleLocationClient.onDestroy();
                singleLocationClient = null;
            }
        }
    }
    
    /**
     * 创建错误结果JSON字符串
     */
    private String createErrorResult(int errorCode, String errorInfo) {
        // Produces {"error":code,"errorInfo":info}; for example (403, text) gives
        // {"error":403,"errorInfo":text}.
        JSONObject result = new JSONObject();
        try {
            result.put("error", errorCode);
            result.put("errorInfo", errorInfo);
        } catch (JSONException e) {
            Log.e(TAG, "创建错误结果失败", e);
        }
        // Returned as a string, even if building the object failed partway.
        return result.toString();
    }
    
    // ==================== 2. 连续定位 ====================

    /**
     * 启动连续定位
     * @param options 定位参数
     * @param callback 定位结果回调
     */
    @UniJSMethod(uiThread = true)
    public void startLocation(JSONObject options, final UniJSCallback callback) {
        // Saved so the permission callback can call startLocation again with the same values, and
        // so startLocationService can forward them.
        this.currentOptions = options;
        
        // 保存回调以便在权限回调中使用
        this.startCallback = callback;
        // 第一步：检查定位权限
        if (!PermissionUtils.checkLocationPermission(mUniSDKInstance.getContext())) {
            // 没有权限，记录状态并申请定位权限
            waitingForPermission = true;
            // The flow continues in onRequestPermissionsResult, which calls startLocation again
            // once permission is granted.
            requestForegroundLocationPermission();
            return;
        }
        
        // 第二步：检查系统定位开关
        checkSystemLocation();
    }

    /**
     * 停止连续定位
     */
    @UniJSMethod
    public void stopLocation(UniJSCallback callback) {
        // Tracking can be stopped only through a connected service reference.
        if (isBound && locationService != null) {
            locationService.stopTracking();
        }
        
        if (isBound) {
            // Unbinding uses the same ServiceConnection instance that bindService received.
            mUniSDKInstance.getContext().unbindService(serviceConnection);
            isBound = false;
        }
        
        Intent serviceIntent = new Intent(mUniSDKInstance.getContext(), LocationService.class);
        // The service was also started with startService, so unbinding alone would leave it
        // running; stopService ends the started state.
        mUniSDKInstance.getContext().stopService(serviceIntent);
        
        if (callback != null) {
            // A double-brace anonymous JSONObject subclass fills in the status fields.
            callback.invoke(new JSONObject() {{
                put("status", "service_stopped");
                put("message", "定位服务已停止");
            }});
        }
    }

    /**
     * 设置位置回调
     */
    @UniJSMethod
    public void setLocationCallback(UniJSCallback callback) {
        // Each later fix goes to this callback until another call replaces it.
        this.locationCallback = callback;
        Log.d(TAG, "位置回调已设置");
    }

    /**
     * 打开定位设置
     */
    @UniJSMethod
    public void openLocationSettings() {
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the location-settings screen, the general settings screen
            // opens instead.
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 服务连接回调
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because LocationService.onBind returns its LocalBinder, in the same
            // process.
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            // isBound is already true once bindService succeeds, so a stop before this connection
            // still unbinds; it turns true again here after a reconnection.
            isBound = true;
            Log.d(TAG, "服务已连接");

            // 为服务设置定位监听器
            locationService.setLocationListener(new LocationService.LocationListener() {
                @Override
                public void onLocationUpdated(AMapLocation location) {
                    fireLocationEvent(location);
                }

                @Override
                public void onLocationError(int errorCode, String errorInfo) {
                    fireErrorEvent(errorCode, errorInfo);
                }
            });

            // If tracking is already on, as after a rebind, startTracking does nothing because of
            // the service's isTracking guard.
            if (locationService != null) {
                // 启动定位
                locationService.startTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 清理监听器
            if (locationService != null) {
                // Clearing the listener leaves the service with no reference back to this module.
                locationService.setLocationListener(null);
            }
            locationService = null;
            isBound = false;
            Log.d(TAG, "服务已断开");
        }
    };
    /**
     * 触发定位事件到 uni-app
     */
    private void fireLocationEvent(final AMapLocation location) {
        if (mUniSDKInstance != null) {
            // The map is built on the thread where the service's listener runs, then posted to the
            // UI thread for delivery.
            final Map<String, Object> params = new HashMap<>();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            params.put("accuracy", location.getAccuracy());
            params.put("address", location.getAddress());
            params.put("speed", location.getSpeed());
            params.put("time", location.getTime());
            params.put("locationType", location.getLocationType());
            
            mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mUniSDKInstance != null) {
                        // Each fix goes to the global "onLocationUpdate" event and also to the
                        // callback below, if one is set.
                        mUniSDKInstance.fireGlobalEventCallback("onLocationUpdate", params);
                    }
                    // The callback from setLocationCallback gets every fix, so it is kept alive.
                    if (locationCallback != null) {
                        locationCallback.invokeAndKeepAlive(params);
                    }
                }
            });
        }
    }
    
    /**
     * 触发错误事件到 uni-app
     */
    private void fireErrorEvent(final int errorCode, final String errorInfo) {
        if (mUniSDKInstance != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("error", errorCode);
            params.put("errorInfo", errorInfo);
            
            mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors go only to the global "onLocationError" event; locationCallback does
                    // not receive them.
                    mUniSDKInstance.fireGlobalEventCallback("onLocationError", params);
                }
            });
        }
    }

    /**
     * Activity 销毁时清理资源
     */
    @Override
    public void onActivityDestroy() {
        // Ends both flows: the one-shot client is destroyed, and stopLocation(null) tears down the
        // service without invoking a callback.
        super.onActivityDestroy();
        if (singleLocationClient != null) {
            singleLocationClient.stopLocation();
            singleLocationClient.onDestroy();
            singleLocationClient = null;
        }
        stopLocation(null);
    }

    /**
     * 检查必要权限
     */
    private boolean checkPermissions() {
        // Returns true only when both fine and coarse location are granted.
        Context context = mUniSDKInstance.getContext();
        List<String> permissions = new ArrayList<>();
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        
        return permissions.isEmpty();
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        Context context = mUniSDKInstance.getContext();
        List<String> permissions = new ArrayList<>();
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        
        // Asks only for the permissions still missing, under PERMISSION_REQUEST_CODE, and does
        // nothing if both are granted.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    (Activity) context,
                    permissions.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    /**
     * 处理权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 单次定位权限回调
        if (requestCode == REQUEST_SINGLE_LOCATION) {
            // Single-shot results are handled before the continuous flag is checked, so the two
            // flows do not block each other.
            handleSingleLocationPermissionResult(grantResults);
            return;
        }
        
        // 连续定位权限回调
        if (!waitingForPermission) return;
        // Foreground and background results take the same path.
        if (requestCode != REQUEST_FOREGROUND_LOCATION && requestCode != REQUEST_BACKGROUND_LOCATION) {
            return;
        }
        
        // 检查所有权限是否都已授予
        for (int grantResult : grantResults) {
            // One denied entry fails the whole request; an empty array skips the loop and goes on
            // to startLocation, which checks the permission again.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // 权限被拒绝，触发失败回调
                JSONObject errorResult = new JSONObject();
                errorResult.put("error", ERROR_CODE_LOCATION_REFUSE);
                errorResult.put("errorInfo", "定位权限被拒绝");
                
                // 触发失败回调
                if (startCallback != null) {
                    // A JSONObject is passed here, while the single-shot path passes strings.
                    startCallback.invoke(errorResult);
                }
                
                // 清除保存的选项和回调
                currentOptions = null;
                startCallback = null;
                waitingForPermission = false;
                return;
            }
        }
        
        // 权限已授予，重置状态并继续流程
        waitingForPermission = false;
        // Calling startLocation again re-checks the permission before moving on to
        // checkSystemLocation.
        startLocation(currentOptions, startCallback);
    }
    
    /**
     * 处理单次定位权限回调
     */
    private void handleSingleLocationPermissionResult(int[] grantResults) {
        // 检查是否正在等待单次定位权限
        if (!waitingForSinglePermission) {
            // Results that arrive while no single request is waiting are dropped.
            return;
        }
        
        // 检查所有权限是否都已授予
        // An interrupted request gives no results, which is not a grant.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        
        // 重置等待状态
        waitingForSinglePermission = false;
        
        // For example, a grant of {GRANTED, GRANTED} continues the request, while {GRANTED,
        // DENIED} or an empty array returns error 403.
        if (allGranted) {
            // 权限已授予，检查系统定位开关后执行单次定位
            checkSystemSingleLocation();
        } else {
            // 权限被拒绝，返回错误结果
            if (singleLocationCallback != null) {
                singleLocationCallback.invoke(createErrorResult(403, "定位权限被拒绝"));
            }
        }
    }

    // ==================== 系统定位服务检测方法 ====================

    /**
     * 单次定位：检查系统定位服务
     */
    private void checkSystemSingleLocation() {
        Context context = mUniSDKInstance.getContext();
        
        // Whether system location is on is decided by LocationUtils.isLocationEnabled.
        if (LocationUtils.isLocationEnabled(context)) {
            // 系统定位已开启，开始单次定位
            doSingleLocation(this.singleOptions, singleLocationCallback);
        } else {
            // 系统定位未开启，返回错误
            JSONObject errorResult = new JSONObject();
            // Reported as a JSONObject with code 10001; no client is created.
            errorResult.put("error", ERROR_CODE_LOCATION_DISABLED);
            errorResult.put("errorInfo", "系统定位服务未开启");
            
            if (singleLocationCallback != null) {
                singleLocationCallback.invoke(errorResult);
            }
        }
    }

    /**
     * 步骤 1: 请求前台定位权限
     */
    private void requestForegroundLocationPermission() {
        // The result comes back under 1011, which onRequestPermissionsResult routes to the
        // continuous branch.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        PermissionUtils.requestLocationPermission(activity, REQUEST_FOREGROUND_LOCATION);
    }

    /**
     * 步骤 2: 请求后台定位权限
     */
    private void requestBackgroundLocationPermission() {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // The result comes back under 1012 and is handled like a foreground result.
        PermissionUtils.requestBackgroundLocationPermission(activity, REQUEST_BACKGROUND_LOCATION);
    }

    /**
     * 步骤 3: 检查系统定位服务
     */
    private void checkSystemLocation() {
        Context context = mUniSDKInstance.getContext();
        
        // Only after this check passes is the service started; otherwise startCallback receives
        // error 10001.
        if (LocationUtils.isLocationEnabled(context)) {
            // 系统定位已开启，开始定位
            startLocationService();
        } else {
            // 系统定位未开启，返回错误
            JSONObject errorResult = new JSONObject();
            errorResult.put("error", ERROR_CODE_LOCATION_DISABLED);
            errorResult.put("errorInfo", "系统定位服务未开启");
            
            if (startCallback != null) {
                startCallback.invoke(errorResult);
            }
        }
    }

    /**
     * 启动定位服务
     */
    private void startLocationService() {
        Context context = mUniSDKInstance.getContext();
        
        // 启动服务
        Intent serviceIntent = new Intent(context, LocationService.class);
        
        if (currentOptions != null) {
            // Sent as a JSON string extra, which LocationService.onStartCommand parses and applies
            // through setCurrentOptions.
            serviceIntent.putExtra("options", currentOptions.toJSONString());
        }
        
        // Starting the service as well as binding to it keeps it alive after unbinding, until
        // stopService.
        context.startService(serviceIntent);
        // The return value only says whether binding began; tracking starts later in
        // onServiceConnected.
        isBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        
        // 通知 uni-app 定位已启动
        if (startCallback != null) {
            // "service_started" is reported as soon as start and bind are issued, before the
            // connection exists or any fix arrives.
            startCallback.invoke(new JSONObject() {{
                put("status", "service_started");
                put("message", "定位服务已启动");
            }});
        }
        
        // 清除保存的选项和回调
        currentOptions = null;
        // Cleared so a later permission result cannot replay this request.
        startCallback = null;
    }
}
