/*
 * A serializable user profile that Gson reads through @SerializedName keys; the Firestore
 * annotation lets Firestore mapping skip document fields this class lacks. getUserId returns the
 * stored id with a fixed prefix, the form that EventAsset compares creator ids against, while
 * getRawId gives the stored value unchanged. getMap builds an update map keyed by the k constants.
 * compareTo orders users by their raw id.
 */
package com.cyvotor.eventphotos.models;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class EventUser implements Serializable, Comparable<EventUser>  {
    /**
     * Key names used by getMap; kDefaultEventId is also exposed through getkDefaultEventId.
     */
    private static final String kID = "id";
    private static final String kUserName = "username";
    private static final String kFullName = "fullName";
    private static final String kEmailAddress = "emailAddress";
    private static final String kAvatarUrl = "avatarURL";
    private static final String kDefaultEventId = "defaultEventId";
    private static final String kShowToolTips = "showToolTips";
    private static final String kLastAccess = "lastAccess";
    private static final String kType = "type";
    private static final String kOverrideVideoDuration = "overrideVideoDuration";
    private static final String kCreatedAt = "createdAt";
    private static final String kUpdatedAt = "updatedAt";


    @SerializedName("id")
    private String id;
    @SerializedName("userName")
    private String userName;
    @SerializedName("fullName")
    private String fullName;
    @SerializedName("emailAddress")
    private String emailAddress;
    @SerializedName("avatarURL")
    private String avatarURL;
    @SerializedName("defaultEventId")
    private String defaultEventId;
    @SerializedName("showToolTips")
    private boolean showToolTips;
    @SerializedName("lastAccess")
    private Long lastAccess;
    @SerializedName("type")
    private int type;
    @SerializedName("overrideVideoDuration")
    private boolean overrideVideoDuration;
    @SerializedName("createdAt")
    private Long createdAt;
    @SerializedName("updatedAt")
    private Long updatedAt;

    private ArrayList<EventUserPurchase> purchases = new ArrayList<>();
    private ArrayList<EventUserContact> contacts = new ArrayList<>();

    /**
     * Adds the prefix only when it is missing, so calling it on an already prefixed id does not
     * double it. For example, "123" becomes "AA65D930123", while "AA65D930123" comes back
     * unchanged; a null id gives null.
     */
    public String getUserId() {
        if(id == null) return null;

        if(id.startsWith("AA65D930")){
            return id;
        } else {
            return "AA65D930" + id;
        }
    }

    public String getRawId() {
        return id;
    }

    /**
     * Stores the id as given; getUserId adds the prefix on read, so either form may be stored
     * here.
     */
    public void setUserId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return userName;
    }

    public void setUsername(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String getDefaultEventId() {
        return defaultEventId;
    }

    public void setDefaultEventId(String defaultEventId) {
        this.defaultEventId = defaultEventId;
    }

    public boolean isShowToolTips() {
        return showToolTips;
    }

    public void setShowToolTips(boolean showToolTips) {
        this.showToolTips = showToolTips;
    }

    public Long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<EventUserPurchase> getPurchases() {
        return purchases;
    }

    public void setPurchases(ArrayList<EventUserPurchase> purchases) {
        this.purchases = purchases;
    }

    public ArrayList<EventUserContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<EventUserContact> contacts) {
        this.contacts = contacts;
    }

    public boolean isOverrideVideoDuration() {
        return overrideVideoDuration;
    }

    public void setOverrideVideoDuration(boolean overrideVideoDuration) {
        this.overrideVideoDuration = overrideVideoDuration;
    }

    public static String getkDefaultEventId() {
        return kDefaultEventId;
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

    /**
     * Writes the profile fields under the k-constant keys; the id, email, purchases and contacts
     * are not in the map.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(kUserName, userName);
        map.put(kAvatarUrl, avatarURL);
        map.put(kFullName, fullName);
        map.put(kDefaultEventId, defaultEventId);
        map.put(kShowToolTips, showToolTips);
        map.put(kLastAccess, lastAccess);
        map.put(kType, type);
        map.put(kOverrideVideoDuration, overrideVideoDuration);
        map.put(kCreatedAt, createdAt);
        map.put(kUpdatedAt, updatedAt);

        return map;
    }

    /**
     * Compares raw ids, not prefixed ones. If either id is null it returns 0, so such a user sorts
     * as equal to any other.
     */
    @Override
    public int compareTo(EventUser user) {
        if (this.id != null && user.id != null)  {
            return this.id.compareTo(user.id);
        } else {
            return 0;
        }
    }
}
