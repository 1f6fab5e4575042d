// Stand-in for the uni-app runtime (not its code): the page instance a module talks to.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final BiConsumer<String, Map<String, Object>> globalEventListener;

    /** @param globalEventListener receives each global event the module fires, as the page would. */
    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> globalEventListener) {
        this.context = context;
        this.globalEventListener = globalEventListener;
    }

    public Context getContext() {
        return context;
    }

    public void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.accept(eventName, params);
    }
}
