/*
 * Single callback that carries each patch outcome, a code and its text.
 */
package com.taobao.sophix.aidl;

/**
 * What the manager reports patch outcomes to.
 */
public interface IPatchListener {
    void onLoad(int code, String info);
}
