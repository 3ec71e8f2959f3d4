/*
 * Holds one event, meaning a titled collection of photo and video assets with members, share
 * codes, role links and time windows, as a Gson-serializable model. It also builds Firestore-ready
 * field maps: generateUpdateFields has the editable subset and getMap adds membership and
 * ownership fields on top. The time checks compare the current UTC milliseconds from
 * DateTimeHelper with the stored start, end and window times. When a window time is missing, it is
 * derived from hour counts in ConfigManager. The ownership and invite checks read the signed-in
 * user from AccountManager, and isUserDefaultStream reads it from FirebaseAuth.
 */
package com.cyvotor.eventphotos.models;

import com.cyvotor.eventphotos.Constants;
import com.cyvotor.eventphotos.Enums;
import com.cyvotor.eventphotos.helpers.DateTimeHelper;
import com.cyvotor.eventphotos.managers.AccountManager;
import com.cyvotor.eventphotos.managers.ConfigManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event implements Serializable, Comparable<Event>
{
    /**
     * Event identity. equals, hashCode and compareTo use it, and isDefault and isUserDefaultStream
     * compare it with the current user's id.
     */
    @SerializedName("id")   private String mEventId;
    @SerializedName("title")    private String title;                  //Friendly title of the event
    @SerializedName("description")    private String mDescription;     //Event description text
    @SerializedName("members")    private Map<String,Boolean> mMembers;  //members of this event
    /**
     * Maps each share code to an integer role value. getRoleByCode reads it by code and
     * getCodeByRole searches it by role.
     */
    @SerializedName("shareCodes")   private Map<String, Integer> mShareCodes; //Map of share codes -> roles
    @SerializedName("remoteId") private String remoteId;           //Facebook eventID or id of other remote source
    @SerializedName("remoteType") private String remoteType;
    @SerializedName("allowInvites") private boolean allowInvites;   //Allow non-admin memebrs to invite others
    @SerializedName("assets")   private List<EventAsset> assets;    //list of photos and videos for only this event
    @SerializedName("requireModeration") private boolean requireModeration;
    @SerializedName("startDateTime")  private Long startDateTime;   //start time of event in utc
    @SerializedName("endDateTime")   private Long endDateTime;     //end time of event
    @SerializedName("lockoutDateTime") private Long lockoutDateTime;
    @SerializedName("postEndDateTime") private Long postEndDateTime;
    @SerializedName("preStartDateTime") private Long preStartDateTime;
    /**
     * Being transient, this field is skipped by Java serialization and by Gson. setGeoPoint copies
     * its coordinates into lat and lng so the location survives a round trip.
     */
    private transient GeoPoint geoPoint;  //location marker of event
    @SerializedName("address") private String address;
    @SerializedName("shareLink")  private String shareLink;         //shorter share link
    @SerializedName("shareCode") private String shareCode;          //shorter yyy codes
    @SerializedName("primaryPhotoId") private String primaryPhotoId;    //use this as a thumbnail
    @SerializedName("templateID") private String templateID;
    //members can invitie others to jooin
    @SerializedName("invites") private Map<String,Boolean> invites;
    //role of the invited member
    @SerializedName("inviteList") private Map<String, Integer> inviteList;
    //owner user id of the event (for reference)
    @SerializedName("ownerId") private String ownerId;
    //remote source of the event
    @SerializedName("remoteSource") private String remoteSource;
    @SerializedName("createdAt") private Long createdAt;
    @SerializedName("updatedAt") private Long updatedAt;
    /**
     * Holds an Enums.EventType value. determineType sets it from the dates and the location, and
     * isEventOpenForUploads branches on it.
     */
    @SerializedName("state") public int state;
    @SerializedName("type") public int type;
    @SerializedName("locked") private boolean locked;
    @SerializedName("viewerLink") private String viewerLink;
    @SerializedName("memberLink") private String memberLink;
    @SerializedName("adminLink") private String adminLink;
    @SerializedName("purchaseId") private String purchaseId;
    @SerializedName("receipt") private String receipt;
    @SerializedName("maxUploads") private Integer maxUploads;


    /**
     * Both default to 0.0. generateUpdateFields builds a location from them only when geoPoint is
     * null and both coordinates are nonzero. setLat and setLng do not touch geoPoint.
     */
    private double lat = 0.0;
    private double lng = 0.0;

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return mDescription; }

    public void setDescription(String description) { mDescription = description; }

    public Map<String, Boolean> getMembers() { return mMembers; }

    public void setMembers(Map<String, Boolean> members) { mMembers = members; }

    public Map<String, Integer> getShareCodes() {
        return mShareCodes;
    }

    public void setShareCodes(Map<String, Integer> shareCodes) {
        mShareCodes = shareCodes;
    }

    public String getRemoteId() { return remoteId; }

    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }

    public String getRemoteType() { return remoteType; }

    public void setRemoteType(String remoteType) { this.remoteType = remoteType; }

    public boolean isAllowInvites() {
        return allowInvites;
    }

    public void setAllowInvites(boolean allowInvites) { this.allowInvites = allowInvites; }

    public List<EventAsset> getAssets() { return assets; }

    public void setAssets(List<EventAsset> assets) { this.assets = assets; }

    public boolean isRequireModeration() { return requireModeration;  }

    public void setRequireModeration(boolean requireModeration) {this.requireModeration = requireModeration; }

    public Long getStartDateTime() { return startDateTime;  }

    public void setStartDateTime(Long startDateTime) { this.startDateTime = startDateTime; }

    public Long getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Long endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Long getLockoutDateTime() { return lockoutDateTime; }

    public Long getPostEndDateTime() { return postEndDateTime; }

    public void setLockoutDateTime(Long lockoutDateTime) { this.lockoutDateTime = lockoutDateTime; }

    public Map<String, Boolean> getInvites() { return invites;  }

    public void setInvites(Map<String, Boolean> invites) { this.invites = invites; }

    public String getOwnerId() { return ownerId; }

    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getRemoteSource() { return remoteSource;  }

    public void setRemoteSource(String remoteSource) { this.remoteSource = remoteSource; }

    public Long getCreatedAt() { return createdAt; }

    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }

    public Long getUpdatedAt() { return updatedAt; }

    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }

    public String getTemplateID() { return templateID;   }

    public void setTemplateID(String templateID) { this.templateID = templateID; }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    /**
     * A null argument is ignored, so the previous geoPoint and coordinates stay in place. A
     * non-null point is stored and its coordinates are mirrored into lat and lng.
     */
    public void setGeoPoint(GeoPoint gp) {
        if (gp != null) {
            geoPoint = gp;
            lat = gp.getLatitude();
            lng = gp.getLongitude();
        }
    }

    public String getShareLink() { return shareLink; }

    public void setShareLink(String shareLink) { this.shareLink = shareLink; }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public String getPrimaryPhotoId() { return primaryPhotoId;  }

    public void setPrimaryPhotoId(String primaryPhotoId) { this.primaryPhotoId = primaryPhotoId; }

    public int getState() {
        return state;
    }

    public void setState(int state) { this.state = state; }

    public int getType() { return type; }

    public void setType(int type) {   this.type = type;  }

    public boolean isLocked() { return locked; }

    public void setLocked(boolean locked) { this.locked = locked;  }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) { this.address = address;  }

    public void setPostEndDateTime(Long postEndDateTime) {
        this.postEndDateTime = postEndDateTime;
    }

    public Long getPreStartDateTime() {
        return preStartDateTime;
    }

    public void setPreStartDateTime(Long preStartDateTime) {
        this.preStartDateTime = preStartDateTime;
    }

    public String getViewerLink() { return viewerLink;  }

    public void setViewerLink(String viewerLink) { this.viewerLink = viewerLink; }

    public String getMemberLink() { return memberLink; }

    public void setMemberLink(String memberLink) { this.memberLink = memberLink;  }

    public String getAdminLink() { return adminLink; }

    public void setAdminLink(String adminLink) { this.adminLink = adminLink; }

    public String getPurchaseId() { return purchaseId; }

    public void setPurchaseId(String purchaseId) { this.purchaseId = purchaseId; }

    public String getReceipt() { return receipt; }

    public void setReceipt(String receipt) { this.receipt = receipt; }

    public Integer getMaxUploads() { return maxUploads; }

    public void setMaxUploads(Integer maxUploads) { this.maxUploads = maxUploads; }

    //<editor-fold defaultstate="collapsed" desc="gettersetters">
    public Map<String, Integer> getInviteList() {
        return inviteList;
    }

    public void setInviteList(Map<String, Integer> inviteList) {
        this.inviteList = inviteList;
    }



    /**
     * Returns true when the current user owns the event, when allowInvites is set, or when the
     * given settings carry the Admin role. With no signed-in user it returns false. With null
     * settings the role check is skipped, so only the owner test and the allowInvites flag count.
     */
    public boolean canInviteMembers(EventUserSettings currentMemberSettings)
    {
        EventUser currentUser = AccountManager.Companion.getInstance().getCurrentUser();
        if (currentUser == null) { return false; }

        if (currentMemberSettings == null) {
            return ownerId.compareTo(currentUser.getUserId()) == 0 || allowInvites;
        }

        return ownerId.compareTo(currentUser.getUserId()) == 0 || allowInvites ||
                currentMemberSettings.getRole() == Enums.EventUserRole.Admin.getValue();
    }

    /**
     * Does a case-insensitive substring match against the title only. A null query or a null title
     * gives false. An empty query matches any non-null title.
     */
    public boolean containsSearchQuery(String query) {
        if (query == null) { return false; }
        return title != null && title.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Returns a new list of the Image-type assets in their original order. Videos and other types
     * are dropped, and null assets yields an empty list.
     */
    public List<EventAsset> getSlideshowAssets()
    {
        List<EventAsset> slideshowItems = new ArrayList<>();
        if (assets == null) { return slideshowItems; }

        for(EventAsset asset : assets) {
            if (asset.getType() == Enums.EventAssetType.Image.getValue()){
                slideshowItems.add(asset);
            }
        }

        return slideshowItems;
    }

    /**
     * Builds the full document map: every update field plus invites, members, share codes, lockout
     * time, owner, type and both timestamps. maxUploads and purchaseId are put again under the
     * same keys with the same values, so the result is unchanged.
     */
    public Map<String, Object> getMap()
    {
        Map<String, Object> m = generateUpdateFields();
        m.put("invites", invites);
        m.put("members", mMembers);
        m.put("shareCodes", mShareCodes);
        m.put("lockoutDateTime", lockoutDateTime);
        m.put("ownerId", ownerId);
        m.put("type", type);
        m.put("createdAt", createdAt);
        m.put("updatedAt", updatedAt);
        m.put("maxUploads", maxUploads);
        m.put("purchaseId", purchaseId);

        return m;
    }

    /**
     * Builds a fresh HashMap of the editable fields. Null fields are still added as entries with
     * null values. The location goes under the key "location" as a GeoPoint rather than as
     * separate coordinates.
     */
    public Map<String, Object> generateUpdateFields()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("startDateTime", startDateTime);
        map.put("templateID", templateID);
        map.put("endDateTime", endDateTime);
        map.put("requireModeration", requireModeration);
        map.put("allowInvites", allowInvites);
        // A stored geoPoint wins. Otherwise lat and lng are used only if both are nonzero: lat
        // 40.5 with lng 0.0 adds no location key at all, while lat 40.5 with lng 2.1 adds
        // GeoPoint(40.5, 2.1).
        if (this.geoPoint != null)
        { map.put("location", geoPoint); }
        else if (this.lat != 0 && this.lng != 0) {
            map.put("location", new GeoPoint(lat, lng));
        }
        map.put("address", address);
        map.put("shareLink", shareLink);
        map.put("shareCode", shareCode);
        map.put("primaryPhotoId", primaryPhotoId);
        map.put("state", state);
        map.put("locked", locked);
        map.put("preStartDateTime", preStartDateTime);
        map.put("postEndDateTime", postEndDateTime);
        map.put("viewerLink", viewerLink);
        map.put("memberLink", memberLink);
        map.put("adminLink", adminLink);
        map.put("maxUploads", maxUploads);
        map.put("purchaseId", purchaseId);

        return map;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="nonpersisted">
    public boolean isEventOpenForUploads()
    {
        //only events with a date range have a pre-event window
        if (type != Enums.EventType.Event.getValue()) { return true; }

        // Only the Event type reaches this point, since other types were already treated as always
        // open. The opening time is preStartDateTime when set. Otherwise it is the start time
        // minus the configured pre-event hours converted to milliseconds, so a 2-hour window opens
        // uploads two hours before the start.
        Long preEventShareDateTime = preStartDateTime != null ? preStartDateTime :
                startDateTime - (Constants.MILLISECONDS_PER_HOUR * ConfigManager.getInstance().getPreEventWindowHours());

        // The comparison is inclusive, so uploads open at exactly the threshold millisecond.
        long utcMilliseconds = DateTimeHelper.INSTANCE.utcFromDate(new Date());
        return utcMilliseconds >= preEventShareDateTime;
    }

    /**
     * Decides whether the post-event sharing window has closed. An explicit postEndDateTime takes
     * precedence over anything derived.
     */
    public boolean hasExpired()
    {
        Long postEventShareDateTime = postEndDateTime;

        if (postEndDateTime == null) {
            // An end time of 0 marks an event with no end, so it never expires.
            if (endDateTime == 0) { return false; } //no expiration date

            // Derives the cutoff as the end time plus the configured post-event hours in
            // milliseconds. For example, a 3-hour window expires the event three hours after its
            // end.
            postEventShareDateTime = endDateTime + (Constants.MILLISECONDS_PER_HOUR * ConfigManager.getInstance().getPostEventWindowHours());
        }

        // A cutoff of zero or below counts as no expiry. The check after it is strict, so the
        // event stays open at exactly the cutoff.
        if (postEventShareDateTime == null || postEventShareDateTime <= 0) { return false; }

        long utcMilliseconds = DateTimeHelper.INSTANCE.utcFromDate(new Date());
        return utcMilliseconds > postEventShareDateTime;
    }

    /**
     * Returns false when there is no start time. Otherwise it returns true only once the current
     * UTC time is strictly past the start.
     */
    public boolean hasEventStarted()
    {
        if (startDateTime == null) { return false; }

        long utcMilliseconds = DateTimeHelper.INSTANCE.utcFromDate(Calendar.getInstance().getTime());
        return utcMilliseconds > startDateTime;
    }
    /**
     * Mirrors hasEventStarted for the end time: no end time gives false, and otherwise the current
     * time must be strictly after the end.
     */
    public boolean hasEventEnded()
    {
        if (endDateTime == null) { return false; }

        Long utcMilliseconds = DateTimeHelper.INSTANCE.utcFromDate(Calendar.getInstance().getTime());
        return utcMilliseconds != null && utcMilliseconds > endDateTime;
    }
    /**
     * Treats the event as the user's default stream when its id equals the FirebaseAuth uid.
     * isDefault makes the same comparison using the AccountManager user instead.
     */
    public boolean isUserDefaultStream()
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.getUid() == null) { return false; }

        return mEventId.compareTo(user.getUid()) == 0;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="overrides">
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        // Equality covers only state, type, id, title, start, end, lockout, templateID and
        // primaryPhotoId. Members, assets, links and the other fields are ignored. Each nullable
        // field matches when both sides are null or when they are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (state != event.state) return false;
        if (type != event.type) return false;

        if (mEventId != null ? !mEventId.equals(event.mEventId) : event.mEventId != null)
            return false;
        if (title != null ? !title.equals(event.title) : event.title != null) return false;
        if (startDateTime != null ? !startDateTime.equals(event.startDateTime) : event.startDateTime != null)
            return false;
        if (endDateTime != null ? !endDateTime.equals(event.endDateTime) : event.endDateTime != null)
            return false;
        if (lockoutDateTime != null ? !lockoutDateTime.equals(event.lockoutDateTime) : event.lockoutDateTime != null)
            return false;
        if (templateID != null ? !templateID.equals(event.templateID) : event.templateID != null)
            return false;
        return primaryPhotoId != null ? primaryPhotoId.equals(event.primaryPhotoId) : event.primaryPhotoId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, combined with the usual multiply-by-31
        // chain, so events that are equal always hash equal.
        int result = mEventId != null ? mEventId.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (startDateTime != null ? startDateTime.hashCode() : 0);
        result = 31 * result + (endDateTime != null ? endDateTime.hashCode() : 0);
        result = 31 * result + (lockoutDateTime != null ? lockoutDateTime.hashCode() : 0);
        result = 31 * result + (templateID != null ? templateID.hashCode() : 0);
        result = 31 * result + (primaryPhotoId != null ? primaryPhotoId.hashCode() : 0);
        result = 31 * result + state;
        result = 31 * result + type;
        return result;
    }


    /**
     * True only when the event id equals the current AccountManager user's id. A missing user, a
     * missing user id or a null event id gives false.
     */
    public boolean isDefault()
    {
        EventUser u = AccountManager.Companion.getInstance().getCurrentUser();
        if (u == null || u.getUserId() == null) { return false; }

        return mEventId != null && mEventId.compareTo(u.getUserId()) == 0;
    }

    /**
     * True only when ownerId equals the current AccountManager user's id. Null values on either
     * side give false.
     */
    public boolean isOwner()
    {
        EventUser u = AccountManager.Companion.getInstance().getCurrentUser();
        if (u == null || u.getUserId() == null) { return false; }

        return ownerId != null && ownerId.compareTo(u.getUserId()) == 0;
    }

    /**
     * An event with no purchase id counts as free.
     */
    public boolean isFree() { return purchaseId == null; }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="helpers">
    public void determineType()
    {
        // When both the start and end times are 0 the event is undated. It becomes Location if a
        // geoPoint is set and Group otherwise. Only geoPoint is checked, so an undated event with
        // just lat and lng set becomes Group. Any nonzero time makes it Event.
        if (startDateTime == 0 && endDateTime == 0) {
            if (geoPoint != null) {
                type = Enums.EventType.Location.getValue();
            } else {
                type = Enums.EventType.Group.getValue();
            }
        } else {
            type = Enums.EventType.Event.getValue();
        }
    }
    //</editor-fold>

    public double getLat() { return lat;  }

    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }

    public void setLng(double lng) {  this.lng = lng; }

    public Enums.EventUserRole getRoleByCode(String code) {
        // A null map or null code falls back to Member. A known code is turned back into a role
        // through fromOridinal using the stored integer.
        if (mShareCodes == null || code == null) { return Enums.EventUserRole.Member; }

        if (mShareCodes.containsKey(code)) {
            return Enums.EventUserRole.fromOridinal(mShareCodes.get(code));
        }

        return Enums.EventUserRole.Member;
    }

    /**
     * Returns the first code whose stored value equals the role's value, or null when there is
     * none. If several codes share a role, which one comes back depends on the map's iteration
     * order.
     */
    public String getCodeByRole(Enums.EventUserRole role) {
        if (mShareCodes == null) { return null; }
        for(String k : mShareCodes.keySet())
        {
            if (mShareCodes.get(k) == role.getValue()) { return k; }
        }
        return null;
    }

    /**
     * Viewer, Member and Admin each map to their own stored link. Any other role gives null.
     */
    public String getShareLinkByRole(Enums.EventUserRole role) {
        if (role == Enums.EventUserRole.Viewer) {
            return viewerLink;
        } else if (role == Enums.EventUserRole.Member){
            return memberLink;
        } else if (role == Enums.EventUserRole.Admin){
            return adminLink;
        }
        return null;
    }

    @Override
    public int compareTo(Event e) {
        // Orders events by the natural string order of their ids. If either id is null the events
        // compare as 0, which is treated as equal for ordering even when equals would disagree.
        if (mEventId == null || e.getEventId() == null) { return 0; }
        return mEventId.compareTo(e.getEventId());
    }
}
