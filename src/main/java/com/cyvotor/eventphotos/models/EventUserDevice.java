/*
 * A serializable record of a user's device, holding its platform, its token and the creation and
 * update times, mapped to and from JSON by Gson through @SerializedName keys. Only getters and
 * setters are present; this class has no map conversion and no equality logic.
 */
package com.cyvotor.eventphotos.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventUserDevice implements Serializable {

    @SerializedName("id")
    private String mDeviceId;
    @SerializedName("platform")
    private String mPlatform;
    /**
     * Kept as an opaque string; nothing in this class parses it or checks it.
     */
    @SerializedName("token")
    private String mToken;
    /**
     * Boxed Long, so a JSON payload with no value leaves it null rather than 0.
     */
    @SerializedName("createdAt")
    private Long createdAt;
    @SerializedName("updatedAt")
    private Long updatedAt;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
