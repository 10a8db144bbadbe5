/*
 * Adapts the app's PatchLoadStatusListener to IPatchListener. Both share one onLoad signature, so
 * code and text pass through unchanged, and a null app listener turns every report into a no-op.
 */
package com.taobao.sophix.aidl;

import com.taobao.sophix.listener.PatchLoadStatusListener;

/**
 * Hands the manager's reports on to the app's listener, if it gave one.
 */
public class PatchListenerProxy implements IPatchListener {
    private final PatchLoadStatusListener listener;

    public PatchListenerProxy(PatchLoadStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoad(int code, String info) {
        if (listener != null) {
            listener.onLoad(code, info);
        }
    }
}
