/*
 * Plain data holder; PatchFetcher reads its fields to build query parameters.
 */
package com.taobao.sophix.model;

/**
 * The fields of one request to the patch server.
 */
public class PatchConfig {
    public String idSecret;
    public String utdid;
    public String deviceId;
    public String appVersion;
    public int patchVersion;
}
