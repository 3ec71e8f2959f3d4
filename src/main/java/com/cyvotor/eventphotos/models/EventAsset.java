/*
 * A serializable asset record for an event, mapped to and from JSON by Gson through the
 * @SerializedName keys. It can be flattened into a key/value map with getMap, and it answers like
 * and ownership questions against the signed-in user that AccountManager returns.
 * generatePendingAsset builds a fresh local record stamped with the current user and time. equals
 * and hashCode compare only id, timestamps and state, so two copies with different likes or URLs
 * still count as equal.
 */
package com.cyvotor.eventphotos.models;

import com.cyvotor.eventphotos.Enums;
import com.cyvotor.eventphotos.managers.AccountManager;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EventAsset implements Serializable {

    @SerializedName("id")
    private String mAssetId;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("thumbnailUrl")
    private String mThumbnailUrl;
    @SerializedName("creatorId")
    private String mCreatorId;
    @SerializedName("approved")
    private boolean mApproved;
    @SerializedName("createdAt")
    private Long mCreatedAt;
    @SerializedName("updatedAt")
    private Long mUpdatedAt;
    /**
     * Starts at the Active value of Enums.EventState; Gson uses the implicit no-arg constructor,
     * so a JSON payload without a "state" key leaves this default in place.
     */
    @SerializedName("state")
    private int mState = Enums.EventState.Active.getValue();
    @SerializedName("type")
    private int mType;
    @SerializedName("flagCount")
    private Integer mFlagCount;
    @SerializedName("shareLink")
    private String shareLink;
    @SerializedName("allowShare")
    private boolean mAllowShare;
    /**
     * The loaded like records; likeCount() and doesUserLikeAsset read this list, while mLikeCount
     * below is a separate stored number that nothing here keeps in step with it.
     */
    @SerializedName("likes")
    private ArrayList<EventUserLike> likes;
    @SerializedName("likeCount")
    private int mLikeCount;
    @SerializedName("commentCount")
    private int mCommentCount;
    @SerializedName("comments")
    private ArrayList<EventUserComment> mComments;

    public String getAssetId() {
        return mAssetId;
    }

    public void setAssetId(String mAssetId) {
        this.mAssetId = mAssetId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String mThumbnailUrl) {
        this.mThumbnailUrl = mThumbnailUrl;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public void setCreatorId(String mCreatorId) {
        this.mCreatorId = mCreatorId;
    }

    public boolean isApproved() {
        return mApproved;
    }

    public void setApproved(boolean mApproved) {
        this.mApproved = mApproved;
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

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public Integer getFlagCount() {
        return mFlagCount;
    }

    public void setFlagCount(Integer mFlagCount) {
        this.mFlagCount = mFlagCount;
    }



    public ArrayList<EventUserLike> getLikes() {
        return likes;
    }

    public void setLikes(ArrayList<EventUserLike> likes) {
        this.likes = likes;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public boolean isAllowShare() {
        return mAllowShare;
    }

    public void setAllowShare(boolean mAllowShare) {
        this.mAllowShare = mAllowShare;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int mLikeCount) {
        this.mLikeCount = mLikeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int mCommentCount) {
        this.mCommentCount = mCommentCount;
    }

    public ArrayList<EventUserComment> getComments() {
        return mComments;
    }

    public void setComments(ArrayList<EventUserComment> mComments) {
        this.mComments = mComments;
    }

    /**
     * Lists the scalar fields under their JSON keys; the likes and comments lists are left out, so
     * the map carries only the stored counts.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", mAssetId);
        map.put("url", mUrl);
        map.put("thumbnailUrl", mThumbnailUrl);
        map.put("creatorId", mCreatorId);
        map.put("approved", mApproved);
        map.put("createdAt", mCreatedAt);
        map.put("updatedAt", mUpdatedAt);
        map.put("state", mState);
        map.put("type", mType);
        map.put("flagCount", mFlagCount);
        map.put("shareLink", shareLink);
        map.put("allowShare", mAllowShare);
        map.put("likeCount", mLikeCount);
        map.put("commentCount", mCommentCount);

        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-cut before the field comparison.
        if (this == o) return true;
        // getClass comparison rather than instanceof, so a subclass instance never equals an
        // EventAsset.
        if (o == null || getClass() != o.getClass()) return false;

        EventAsset asset = (EventAsset) o;

        // Uses the same four fields as hashCode, which keeps equal objects hashing alike;
        // Objects.equals treats two null ids as equal.
        return mState == asset.mState &&
                Objects.equals(mAssetId, asset.mAssetId) &&
                Objects.equals(mCreatedAt, asset.mCreatedAt) &&
                Objects.equals(mUpdatedAt, asset.mUpdatedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAssetId, mCreatedAt, mUpdatedAt, mState);
    }

    /**
     * Counts the loaded likes list rather than returning mLikeCount; a null list gives 0.
     */
    public Integer likeCount() {
        if (likes == null) return 0;
        return likes.size();
    }
    /**
     * Finds the first like whose creator equals userId and returns whether its state is Liked;
     * later entries for that user are ignored. For example, with likes [(u1, Unliked), (u1,
     * Liked)], the call for u1 returns false.
     */
    public boolean doesUserLikeAsset(String userId) {
        if (userId == null) return false;
        if (likes == null) return false;
        if (likes.isEmpty() == false) {
            for (EventUserLike like : likes) {
                if (like.getCreatedBy() != null && like.getCreatedBy().equals(userId)) {
                    return like.getState() == Enums.EventUserLikeState.Liked.getValue();
                }
            }
        }
        return false;
    }
    /**
     * True only when the current user, that user's id and mCreatorId are all non-null and the two
     * strings match exactly.
     */
    public boolean isOwner() {
        EventUser user = AccountManager.Companion.getInstance().getCurrentUser();
        if (user == null) return false;

        // getUserId adds the fixed prefix, so mCreatorId must hold the prefixed form to match;
        // generatePendingAsset stores it that way.
        String userId = user.getUserId();
        if (userId == null) return false;

        if (mCreatorId == null)  return false;
        return (mCreatorId.compareTo(userId) == 0);
    }


    /**
     * Builds a local asset with zero flags and the Pending state; the caller supplies the id.
     */
    public static EventAsset generatePendingAsset(String assetId, String thumbnailURL, Enums.EventAssetType eventType, boolean autoApprove) {
        EventAsset eventAsset = new EventAsset();
        eventAsset.setAssetId(assetId);
        eventAsset.setFlagCount(0);
        // The type comes from the enum ordinal, while the state below comes from getValue, so the
        // two numbers follow different schemes.
        eventAsset.setType(eventType.ordinal());
        eventAsset.setState(Enums.EventAssetState.Pending.getValue());
        // The thumbnail argument goes into url; mThumbnailUrl stays null.
        eventAsset.setUrl(thumbnailURL);
        eventAsset.setApproved(autoApprove);
        // Without a signed-in user the creator stays null, so isOwner returns false for this
        // asset.
        if (AccountManager.Companion.getInstance().getCurrentUser() != null)
            eventAsset.setCreatorId(AccountManager.Companion.getInstance().getCurrentUser().getUserId());
        // One reading of the clock feeds both timestamps, so createdAt equals updatedAt on a new
        // asset.
        Long currentTime = System.currentTimeMillis();
        eventAsset.setCreatedAt(currentTime);
        eventAsset.setUpdatedAt(currentTime);
        return eventAsset;
    }
}
