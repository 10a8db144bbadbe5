/*
 * Plain holder of four boolean switches, all false until set.
 */
package com.taobao.sophix.manager;

/**
 * The four switches that SophixManagerImpl.initSettings sets once.
 */
public class Settings {
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public boolean tertiaryFlag;
    public boolean quaternaryFlag;
}
