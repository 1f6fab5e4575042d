// Stand-in for the uni-app runtime (not its code): the page's JavaScript callback, handed in by the host.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the page's callback once; the host then drops it. */
    void invoke(Object data);

    /** Calls the page's callback and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
