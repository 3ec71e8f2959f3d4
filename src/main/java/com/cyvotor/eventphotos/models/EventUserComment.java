/*
 * A serializable comment on an asset, made of its author, text, state and timestamps, read from
 * JSON through Gson and tolerant of extra Firestore fields. getMap starts from the map that
 * generateUpdateFields returns and adds the comment's own fields to it. EventAsset holds these
 * comments in a list.
 */
package com.cyvotor.eventphotos.models;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class EventUserComment implements Serializable {

    private final static String kCommentId = "id";
    private final static String kCreatedBy = "createdBy";
    private final static String kComment = "comment";
    private final static String kState = "state";
    private final static String kCreatedAt = "createdAt";
    private final static String kUpdatedAt = "updatedAt";

    @SerializedName("id")
    private String mCommentId;
    @SerializedName("createdBy")
    private String mCreatedBy;
    @SerializedName("comment")
    private String mComment;
    @SerializedName("state")
    private int mState;
    @SerializedName("createdAt")
    private Long createdAt;
    @SerializedName("updatedAt")
    private Long mUpdatedAt;

    public String getCommentId() {
        return mCommentId;
    }

    public void setCommentId(String mCommentId) {
        this.mCommentId = mCommentId;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String mComment) {
        this.mComment = mComment;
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
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Long mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    /**
     * Takes its base map from generateUpdateFields, which is empty now, so the result holds just
     * these five keys and never the comment id.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = generateUpdateFields();
        map.put(kCreatedBy, mCreatedBy);
        map.put(kComment, mComment);
        map.put(kState, mState);
        map.put(kCreatedAt, createdAt);
        map.put(kUpdatedAt, mUpdatedAt);

        return map;
    }

    /**
     * Returns a new empty HashMap each time, so getMap can add to it freely without affecting
     * other calls.
     */
    public Map<String, Object> generateUpdateFields() {
        Map<String, Object> map = new HashMap<>();
        return map;
    }

}
