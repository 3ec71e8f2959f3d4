/*
 * Describes a banner as Gson reads it: title and subtitle text, a background colour string with an
 * alpha, an action URL and an action code, a key, a show count and three flags. The boxed fields
 * (Integer, Double, Boolean) are null when the JSON lacks them, whereas the two primitive booleans
 * fall back to false. The class holds only fields with plain getters and setters, and nothing in
 * it checks or combines values.
 */
package com.cyvotor.eventphotos.models;

import com.google.gson.annotations.SerializedName;

public class KithBannerConfig {

    @SerializedName("type")
    private Integer mType;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("subtitle")
    private String mSubtitle;

    @SerializedName("actionUrl")
    private String mActionUrl;

    @SerializedName("backgroundColor")
    private String mBackgroundColor;

    /**
     * Boxed Double, so a missing alpha reads as null rather than 0.0.
     */
    @SerializedName("backgroundAlpha")
    private Double mBackgroundAlpha;

    /**
     * The JSON key "key" is mapped onto the field behind getMessageKey and setMessageKey.
     */
    @SerializedName("key")
    private String mMessageKey;

    @SerializedName("bannerAction")
    private Integer mBannerAction;

    /**
     * Null when absent, so callers cannot tell a missing count from one that was never set.
     */
    @SerializedName("showCount")
    private Integer mShowCount;

    /**
     * Primitive, so a banner without this key is not dismissable.
     */
    @SerializedName("dismissable")
    private boolean mDismissable;

    /**
     * Primitive, so a banner without this key is not clickable.
     */
    @SerializedName("clickable")
    private boolean mClickable;

    @SerializedName("accountRequired")
    private Boolean accountRequired;

    public Integer getType() {
        return mType;
    }

    public void setType(Integer type) {
        this.mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public boolean isDismissable() {
        return mDismissable;
    }

    public void setDismissable(boolean dismissable) {
        this.mDismissable = dismissable;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.mActionUrl = actionUrl;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public Double getBackgroundAlpha() {
        return mBackgroundAlpha;
    }

    public void setBackgroundAlpha(Double backgroundAlpha) {
        this.mBackgroundAlpha = backgroundAlpha;
    }

    public Integer getShowCount() {
        return mShowCount;
    }

    public void setShowCount(Integer showCount) {
        this.mShowCount = showCount;
    }

    public String getMessageKey() {
        return mMessageKey;
    }

    public void setMessageKey(String messageKey) {
        this.mMessageKey = messageKey;
    }

    public Integer getBannerAction() {
        return mBannerAction;
    }

    public void setBannerAction(Integer bannerAction) {
        this.mBannerAction = bannerAction;
    }

    /**
     * Returns the boxed value; unboxing it in a condition throws NullPointerException when the key
     * was missing.
     */
    public Boolean isAccountRequired() {
        return accountRequired;
    }

    public void setAccountRequired(Boolean accountRequired) {
        this.accountRequired = accountRequired;
    }
}
