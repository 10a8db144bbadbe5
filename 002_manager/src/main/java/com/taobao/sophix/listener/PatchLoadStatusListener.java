/*
 * Callback interface the app implements; PatchListenerProxy adapts it to IPatchListener for the
 * manager.
 */
package com.taobao.sophix.listener;

/**
 * Implemented by the app to hear the outcome of each patch job: a code (0 ready to start, 1 patch
 * loaded, others a failure or a refusal) and its text.
 */
public interface PatchLoadStatusListener {
    void onLoad(int code, String info);
}
