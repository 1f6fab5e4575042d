// Stand-in for the uni-app runtime (not its code): the base of a native module that the host loads.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    /** The host attaches the page's instance before it calls any method. */
    public void attachInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    /** The host calls this when the page's Activity is destroyed. */
    public void onActivityDestroy() {
    }

    /** The host forwards the Activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
