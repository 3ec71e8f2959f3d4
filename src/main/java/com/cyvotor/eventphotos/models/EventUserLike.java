/*
 * A serializable like record holding its author, a state and timestamps, read from JSON through
 * Gson and tolerant of extra Firestore fields. EventAsset.doesUserLikeAsset reads getCreatedBy and
 * getState from these records to decide whether a user currently likes an asset. getMap starts
 * from the map that generateUpdateFields returns and adds the like's fields to it.
 */
package com.cyvotor.eventphotos.models;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class EventUserLike implements Serializable {

    private final static String kLikeId = "id";
    private final static String kCreatedBy = "createdBy";
    private final static String kState = "state";
    private final static String kCreatedAt = "createdAt";
    private final static String kUpdatedAt = "updatedAt";

    @SerializedName("id")
    private String mLikeId;
    @SerializedName("createdBy")
    private String mCreatedBy;
    /**
     * Compared against Enums.EventUserLikeState.Liked in EventAsset; any other value counts as not
     * liked.
     */
    @SerializedName("state")
    private int mState;
    @SerializedName("createdAt")
    private Long mCreatedAt;
    @SerializedName("updatedAt")
    private Long mUpdatedAt;

    public String getLikeId() {
        return mLikeId;
    }

    public void setLikeId(String mLikeId) {
        this.mLikeId = mLikeId;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String mCreatedBy) {
        this.mCreatedBy = mCreatedBy;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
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
     * The like id is not among the keys written; with the base map empty, the result holds exactly
     * these four entries.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = generateUpdateFields();
        map.put(kCreatedBy, mCreatedBy);
        map.put(kState, mState);
        map.put(kCreatedAt, mCreatedAt);
        map.put(kUpdatedAt, mUpdatedAt);

        return map;
    }

    /**
     * A new empty HashMap on each call, used as the starting point for getMap.
     */
    public Map<String, Object> generateUpdateFields() {
        Map<String, Object> map = new HashMap<>();
        return map;
    }

}
