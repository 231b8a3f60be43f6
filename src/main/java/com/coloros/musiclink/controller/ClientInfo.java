/*
 * Mutable holder describing a client: device model, Android version, system version string, app
 * version name and code, and transfer version. Every field has a plain getter and setter, and
 * toString renders them all for logging.
 */
package com.coloros.musiclink.controller;

public class ClientInfo {
    /**
     * Fields are 0 or null until their setters are called; nothing here validates them.
     */
    private String mModel;
    private int mAndroidVersion;
    private String mColorOsVersion;
    private String mAppVersionName;
    private int mAppVersionCode;
    private int mTransferVersion;

    public int getAndroidVersion() {
        return mAndroidVersion;
    }

    public int getAppVersionCode() {
        return mAppVersionCode;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public String getColorOsVersion() {
        return mColorOsVersion;
    }

    public String getModel() {
        return mModel;
    }

    public int getTransferVersion() {
        return mTransferVersion;
    }

    public void setAndroidVersion(int version) {
        this.mAndroidVersion = version;
    }

    public void setAppVersionCode(int versionCode) {
        this.mAppVersionCode = versionCode;
    }

    public void setAppVersionName(String version) {
        this.mAppVersionName = version;
    }

    public void setColorOsVersion(String version) {
        this.mColorOsVersion = version;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public void setTransferVersion(int version) {
        this.mTransferVersion = version;
    }

    @Override
    public String toString() {
        // String fields are printed in quotes, so an unset model appears as mModel='null'.
        return "ClientInfo{" +
            "mModel='" + mModel + '\'' +
            ", mAndroidVersion=" + mAndroidVersion +
            ", mColorOsVersion='" + mColorOsVersion + '\'' +
            ", mAppVersionName='" + mAppVersionName + '\'' +
            ", mAppVersionCode=" + mAppVersionCode +
            ", mTransferVersion=" + mTransferVersion +
            '}';
    }
}
