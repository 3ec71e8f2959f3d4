/*
 * Holds one user's settings for one event, read and written by Gson through the serialized names
 * and by Firestore, which with @IgnoreExtraProperties skips document fields that have no matching
 * property. New instances start with notifications on, download and share allowed, the member role
 * and the default threshold from Constants, while the id and the three timestamps stay null until
 * set. getMap turns the settings into a key/value map that uses the same keys as the serialized
 * names but leaves out the id.
 */
package com.cyvotor.eventphotos.models;

import com.cyvotor.eventphotos.Constants;
import com.cyvotor.eventphotos.Enums;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class EventUserSettings implements Serializable {

    @SerializedName("id")
    private String mSettingsId;

    @SerializedName("enableNotifications")
    private boolean mEnableNotifications = true;

    @SerializedName("notificationThreshold")
    private Integer mNotificationThreshold = Constants.kDefaultEventUserSettingsNotificationThreshold;



    @SerializedName("role")
    private int mRole = Enums.EventUserRole.Member.getValue();

    @SerializedName("allowDownloadAndShare")
    private boolean mAllowDownloadAndShare = true;

    @SerializedName("createdAt")
    private Long createdAt;

    @SerializedName("updatedAt")
    private Long updatedAt;

    @SerializedName("lastViewedAt")
    private Long lastViewedAt;


    /**
     * The public no-argument constructor lets Firestore and Gson build instances; any field
     * missing from the source keeps the default declared above.
     */
    public EventUserSettings() {

    }

    public String getSettingsId() {
        return mSettingsId;
    }

    public void setSettingsId(String mSettingsId) {
        this.mSettingsId = mSettingsId;
    }

    public boolean isEnableNotifications() {
        return mEnableNotifications;
    }

    public void setEnableNotifications(boolean mEnableNotifications) {
        this.mEnableNotifications = mEnableNotifications;
    }

    public Integer getNotificationThreshold() {
        return mNotificationThreshold;
    }

    public void setNotificationThreshold(Integer mNotificationThreshold) {
        this.mNotificationThreshold = mNotificationThreshold;
    }

    public int getRole() {
        return mRole;
    }

    public void setRole(int mRole) {
        this.mRole = mRole;
    }

    public boolean isAllowDownloadAndShare() {
        return mAllowDownloadAndShare;
    }

    public void setAllowDownloadAndShare(boolean mAllowDownloadAndShare) {
        this.mAllowDownloadAndShare = mAllowDownloadAndShare;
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

    public Long getLastViewedAt() {
        return lastViewedAt;
    }

    public void setLastViewedAt(Long lastViewedAt) {
        this.lastViewedAt = lastViewedAt;
    }

    /**
     * Builds a new HashMap on each call, so changes to it do not touch this object. Null fields
     * are kept as null entries rather than dropped, so writing the map sets those keys to null.
     * The id is not included.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("enableNotifications", mEnableNotifications);
        map.put("notificationThreshold", this.mNotificationThreshold);
        map.put("role", mRole);
        map.put("allowDownloadAndShare", mAllowDownloadAndShare);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);
        map.put("lastViewedAt", lastViewedAt);
        return map;
    }


}
