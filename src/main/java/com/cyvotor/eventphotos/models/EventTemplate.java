/*
 * A template record with a name, an image, a description and keywords, read from JSON through
 * Gson. containsSearchQuery matches a search string against the text fields without regard to
 * case.
 */
package com.cyvotor.eventphotos.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventTemplate implements Serializable {
    @SerializedName("id")
    private String mTemplateId;
    @SerializedName("name")
    private String mName;
    @SerializedName("imageUrl")
    private String mImageUrl;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("keywords")
    private ArrayList<String> mKeywords;

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(String mTemplateId) {
        this.mTemplateId = mTemplateId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public ArrayList<String> getKeywords() {
        return mKeywords;
    }

    public void setKeywords(ArrayList<String> mKeywords) {
        this.mKeywords = mKeywords;
    }

    /**
     * Case-insensitive substring test over name, then description, then each keyword, returning at
     * the first hit. For example, "wed" matches the name "Wedding Party". An empty query matches
     * as soon as any checked string is non-null, and a null query always returns false.
     */
    public boolean containsSearchQuery(String query) {

        if (query == null) return false;

        if (mName != null && mName.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        if (mDescription != null && mDescription.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // A null keyword list is skipped; the keyword match is reached only when name and
        // description did not match.
        if (mKeywords != null) {
            for (String keyword: mKeywords) {
                if (keyword.toLowerCase().contains(query.toLowerCase())) return true;
            }
        }

        return false;
    }
}
