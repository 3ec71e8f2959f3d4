/*
 * Holds app-wide settings read from Firebase Remote Config in one eagerly created singleton.
 * initialize must run first: it sets up the Remote Config instance and its in-app defaults, reads
 * a few flags at once and then calls fetchConfig. When a fetch succeeds, fetchConfig activates the
 * values, copies them into plain fields, parses three banner configs from JSON with Gson and posts
 * CONFIG_MANAGER_INITIALIZED on the EventBus. Screens read the fields through getters, and several
 * getters return fixed limits while a field is still null; a setter's value lasts only until the
 * next successful fetch.
 */
package com.cyvotor.eventphotos.managers;

import android.content.Context;

import com.cyvotor.eventphotos.Constants;
import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.events.UIEvents;
import com.cyvotor.eventphotos.models.KithBannerConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null, but remoteConfig stays null
     * until initialize runs.
     */
    private static final ConfigManager ourInstance = new ConfigManager();

    /**
     * Null until initialize runs; fetchConfig dereferences it, so calling fetchConfig first throws
     * NullPointerException.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Parsed banner settings, which stay null until the first successful fetch.
     */
    private KithBannerConfig homeBannerConfig;
    private KithBannerConfig streamBannerConfig;
    private KithBannerConfig anonymousStreamBannerConfig;

    /**
     * These flags start false and first get real values in initialize, from whatever Remote Config
     * holds at that moment.
     */
    private boolean showHomeBanner = false;
    private boolean showStreamBanner = false;
    private boolean showAnonymousStreamBanner = false;

    private boolean androidForceUpdateRequired = false;
    private Long androidForceUpdateCurrentVersionCode = null;
    private String androidForceUpdateCurrentVersion = null;
    private String androidForceUpdateStoreUrl = null;
    private String androidShareAppUrl = null;

    /**
     * androidForceUpdateCurrentVersionCode and these Long fields stay null until a fetch succeeds;
     * after that they are non-null, because getLong returns a primitive long that is boxed on
     * assignment.
     */
    private Long preEventWindowHours;
    private Long postEventWindowHours;

    private Long maxAnonymousUploadsPerStream;
    private Long maxAnonymousViewPerStream;

    private Long maxUploadsPerPaidStream;
    private Long maxUploadsPerFreeStream;
    private Long maxUploadsPerFreePercentMinThreshold;
    private Long maxUploadsPerFreePercentAlmostFullThreshold;

    public static ConfigManager getInstance() {
        return ourInstance;
    }

    private ConfigManager() {
    }

    public void initialize(Context context) {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        // Both setters return tasks that this method does not wait on, so the reads below see
        // whatever values are active at that moment.
        this.remoteConfig.setConfigSettingsAsync(configSettings);
        this.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);


        // These early reads give the banner flags and the share URL values before any fetch
        // completes; showAnonymousStreamBanner is set only here, because
        // processRemoteConfigResponse does not read it.
        this.showHomeBanner = this.remoteConfig.getBoolean("home_banner_show");
        this.showStreamBanner = this.remoteConfig.getBoolean("stream_banner_show");
        this.showAnonymousStreamBanner = this.remoteConfig.getBoolean("anonymous_stream_banner_show");
        this.androidShareAppUrl = this.remoteConfig.getString("share_app_url");


        fetchConfig();
    }

    /**
     * fetch(3600L) reuses values cached less than 3600 seconds ago instead of contacting the
     * server. If the fetch or the activation fails, the listener does nothing: every field keeps
     * its value and no event is posted.
     */
    public void fetchConfig() {
        this.remoteConfig.fetch(3600L)
                // fetch() alone does not activate the fetched values, so they are activated
                // before they are read.
                .onSuccessTask(fetched -> remoteConfig.activate())
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // Runs before the event is posted, so subscribers already see the
                            // updated fields.
                            processRemoteConfigResponse();
                            Gson gson = new Gson();
                            String homeBannerConfigJson = remoteConfig.getString("home_banner_config");
                            if (homeBannerConfigJson != null) {
                                // Each banner JSON is parsed separately; a malformed string makes
                                // Gson throw JsonSyntaxException, which stops the remaining
                                // parsing and the event.
                                homeBannerConfig = gson.fromJson(homeBannerConfigJson, KithBannerConfig.class);
                            }

                            String streamBannerConfigJson = remoteConfig.getString("stream_banner_config");
                            if (streamBannerConfigJson != null) {
                                streamBannerConfig = gson.fromJson(streamBannerConfigJson, KithBannerConfig.class);
                            }

                            String anonymousStreamBannerConfigJson = remoteConfig.getString("anonymous_stream_banner_config");
                            if (anonymousStreamBannerConfigJson != null) {
                                anonymousStreamBannerConfig = gson.fromJson(anonymousStreamBannerConfigJson,
                                        KithBannerConfig.class);
                            }

                            // Share the configuration manager has been initialized
                            EventBus.getDefault().post(new UIEvents(UIEvents.Event.CONFIG_MANAGER_INITIALIZED));
                        }
                    }
                });
    }

    /**
     * Overwrites each cached field, including any value set earlier through a setter, with the
     * active Remote Config value; a key missing from both the server and the defaults yields the
     * library's static default, such as false or 0.
     */
    private void processRemoteConfigResponse() {
        this.showHomeBanner = this.remoteConfig.getBoolean("home_banner_show");
        this.showStreamBanner = this.remoteConfig.getBoolean("stream_banner_show");
        this.androidForceUpdateRequired = this.remoteConfig.getBoolean("android_force_update_required");
        this.androidForceUpdateCurrentVersion = this.remoteConfig.getString("android_force_update_current_version");
        this.androidForceUpdateCurrentVersionCode = this.remoteConfig.getLong("android_force_update_current_version_code");
        this.androidForceUpdateStoreUrl = this.remoteConfig.getString("android_force_update_store_url");
        this.androidShareAppUrl = this.remoteConfig.getString("share_app_url");

        this.preEventWindowHours = this.remoteConfig.getLong("pre_event_window_hours");
        this.postEventWindowHours = this.remoteConfig.getLong("post_event_window_hours");

        this.maxAnonymousUploadsPerStream = this.remoteConfig.getLong("max_anonymous_uploads_per_stream");
        this.maxAnonymousViewPerStream = this.remoteConfig.getLong("max_anonymous_view_per_stream");

        this.maxUploadsPerPaidStream = this.remoteConfig.getLong("max_uploads_per_paid_stream");
        this.maxUploadsPerFreeStream = this.remoteConfig.getLong("max_uploads_per_free_stream");
        this.maxUploadsPerFreePercentMinThreshold = this.remoteConfig.getLong("max_uploads_per_free_percent_min_threshold");
        this.maxUploadsPerFreePercentAlmostFullThreshold = this.remoteConfig.getLong("max_uploads_per_free_percent_almost_full_threshold");
    }

    public KithBannerConfig getHomeBannerConfig() {
        return this.homeBannerConfig;
    }

    public KithBannerConfig getStreamBannerConfig() {
        return this.streamBannerConfig;
    }

    public KithBannerConfig getAnonymousStreamBannerConfig() {
        return this.anonymousStreamBannerConfig;
    }

    public boolean showHomeBanner() {
        return this.showHomeBanner;
    }

    public boolean showStreamBanner() {
        return this.showStreamBanner;
    }

    public boolean isAndroidForceUpdateRequired() {
        return androidForceUpdateRequired;
    }

    public void setAndroidForceUpdateRequired(boolean androidForceUpdateRequired) {
        this.androidForceUpdateRequired = androidForceUpdateRequired;
    }

    public String getAndroidForceUpdateCurrentVersion() {
        return androidForceUpdateCurrentVersion;
    }

    public void setAndroidForceUpdateCurrentVersion(String androidForceUpdateCurrentVersion) {
        this.androidForceUpdateCurrentVersion = androidForceUpdateCurrentVersion;
    }

    public Long getAndroidForceUpdateCurrentVersionCode() {
        return androidForceUpdateCurrentVersionCode;
    }

    public void setAndroidForceUpdateCurrentVersionCode(Long androidForceUpdateCurrentVersionCode) {
        this.androidForceUpdateCurrentVersionCode = androidForceUpdateCurrentVersionCode;
    }

    public String getAndroidForceUpdateStoreUrl() {
        return androidForceUpdateStoreUrl;
    }

    public void setAndroidForceUpdateStoreUrl(String androidForceUpdateStoreUrl) {
        this.androidForceUpdateStoreUrl = androidForceUpdateStoreUrl;
    }

    public String getAndroidShareAppUrl() {
        return androidShareAppUrl;
    }

    public void setAndroidShareAppUrl(String androidShareAppUrl) {
        this.androidShareAppUrl = androidShareAppUrl;
    }

    public Long getPreEventWindowHours() {
        return preEventWindowHours;
    }

    public void setPreEventWindowHours(Long preEventWindowHours) {
        this.preEventWindowHours = preEventWindowHours;
    }

    public Long getPostEventWindowHours() {
        return postEventWindowHours;
    }

    public void setPostEventWindowHours(Long postEventWindowHours) {
        this.postEventWindowHours = postEventWindowHours;
    }

    public Long getMaxAnonymousUploadsPerStream() {
        return maxAnonymousUploadsPerStream;
    }

    public void setMaxAnonymousUploadsPerStream(Long maxAnonymousUploadsPerStream) {
        this.maxAnonymousUploadsPerStream = maxAnonymousUploadsPerStream;
    }

    public Long getMaxAnonymousViewPerStream() {
        return maxAnonymousViewPerStream;
    }

    public void setMaxAnonymousViewPerStream(Long maxAnonymousViewPerStream) {
        this.maxAnonymousViewPerStream = maxAnonymousViewPerStream;
    }

    /**
     * Falls back to Constants.kDefaultMaxUploadsPerFreeStream only while the field is null, that
     * is, before the first successful fetch or after a null has been set.
     */
    public Long getMaxUploadsPerFreeStream() {
        if (this.maxUploadsPerFreeStream != null) {
            return this.maxUploadsPerFreeStream;
        }

        return Constants.kDefaultMaxUploadsPerFreeStream.longValue();
    }

    public void setMaxUploadsPerFreeStream(Long maxUploadsPerFreeStream) {
        this.maxUploadsPerFreeStream = maxUploadsPerFreeStream;
    }

    /**
     * Follows the same pattern, returning a fixed 200 until a value is fetched or set.
     */
    public Long getMaxUploadsPerPaidStream() {
        if (this.maxUploadsPerPaidStream != null) {
            return this.maxUploadsPerPaidStream;
        }

        return 200L;
    }

    public void setMaxUploadsPerPaidStream(Long maxUploadsPerPaidStream) {
        this.maxUploadsPerPaidStream = maxUploadsPerPaidStream;
    }

    /**
     * Returns 100 while no value has been fetched or set.
     */
    public Long getMaxUploadsPerFreePercentMinThreshold() {
        if (this.maxUploadsPerFreePercentMinThreshold != null) {
            return this.maxUploadsPerFreePercentMinThreshold;
        }

        return 100L;
    }

    public void setMaxUploadsPerFreePercentMinThreshold(Long maxUploadsPerFreePercentMinThreshold) {
        this.maxUploadsPerFreePercentMinThreshold = maxUploadsPerFreePercentMinThreshold;
    }

    /**
     * Unlike the neighbouring limits, this getter has no fallback and returns null until a fetch
     * succeeds.
     */
    public Long getMaxUploadsPerFreePercentAlmostFullThreshold() {
        return maxUploadsPerFreePercentAlmostFullThreshold;
    }

    public void setMaxUploadsPerFreePercentAlmostFullThreshold(Long maxUploadsPerFreePercentAlmostFullThreshold) {
        this.maxUploadsPerFreePercentAlmostFullThreshold = maxUploadsPerFreePercentAlmostFullThreshold;
    }

    /**
     * Returns only the raw flag; shouldShowAnonymousStreamBanner also requires a parsed config.
     */
    public boolean showAnonymousStreamBanner() {
        return showAnonymousStreamBanner;
    }

    /**
     * True only when the anonymous banner config was parsed and the flag is true; a true flag with
     * no config still gives false.
     */
    public boolean shouldShowAnonymousStreamBanner() {
        if (anonymousStreamBannerConfig == null) {
            return false;
        }

        if (showAnonymousStreamBanner) {
            return true;
        }

        return false;
    }
}
