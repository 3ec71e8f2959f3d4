/*
 * A serializable job record tied to an event, a creator and an optional target user, read from
 * JSON through Gson's @SerializedName keys. getMap turns the fields into a key/value map under the
 * same key names. Besides the getters and setters, the state field is also public and can be
 * written directly.
 */
package com.cyvotor.eventphotos.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventJob implements Serializable {

    @SerializedName("id")
    private String mJobId;
    @SerializedName("type")
    private int mType;
    /**
     * Public as well as exposed through its accessors, so outside code may change it without
     * calling setState.
     */
    @SerializedName("state")
    public int mState;
    @SerializedName("creatorId")
    private String mCreatorId;
    @SerializedName("eventId")
    private String mEventId;
    /**
     * Maps asset ids to integer values; getMap puts this same map object into its result, so later
     * changes to it show through that result.
     */
    @SerializedName("assets")
    private Map<String, Integer> mAssets;
    @SerializedName("targetUserId")
    private String mTargetUserId;
    @SerializedName("createdAt")
    private Long mCreatedAt;
    @SerializedName("updatedAt")
    private Long mUpdatedAt;

    public String getJobId() {
        return mJobId;
    }

    public void setJobId(String mJobId) {
        this.mJobId = mJobId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public void setCreatorId(String mCreatorId) {
        this.mCreatorId = mCreatorId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String mEventId) {
        this.mEventId = mEventId;
    }

    public Map<String, Integer> getAssets() {
        return mAssets;
    }

    public void setAssets(Map<String, Integer> mAssets) {
        this.mAssets = mAssets;
    }

    public String getTargetUserId() {
        return mTargetUserId;
    }

    public void setTargetUserId(String mTargetUserId) {
        this.mTargetUserId = mTargetUserId;
    }

    public Long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Long mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }


    /**
     * Builds a fresh HashMap on each call; fields that are null are still stored, under their keys
     * with null values.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", mJobId);
        map.put("state", mState);
        map.put("type", mType);
        map.put("type", mType);
        map.put("creatorId", mCreatorId);
        map.put("eventId", mEventId);
        map.put("assets", mAssets);
        map.put("targetUserId", mTargetUserId);
        map.put("createdAt", mCreatedAt);
        map.put("updatedAt", mUpdatedAt);

        return map;
    }
}
