/*
 * Holds app-wide constants as public static fields: stored-preference keys, database table and
 * field names, notification payload keys, purchase product ids, default settings and numeric
 * limits. Nothing here is computed; other code reads the values directly, so changing a string key
 * changes which stored or remote data is read. The primitive and String fields are compile-time
 * constants that Java copies into the code using them, while the boxed Integer fields further down
 * are read from this class at run time.
 */
package com.cyvotor.eventphotos;

/**
 * The WeakerAccess suppression silences IDE warnings that these public fields could have narrower
 * visibility.
 */
@SuppressWarnings({"WeakerAccess"})
public class Constants {

    public static final String BACK = "back";

    public static final int DEFAULT_PROGRESS_DELAY_SECONDS = 1000;

    public static final int IMAGE_DETAIL_REQUESTCODE = 2345;

    public static final String NEED_UPDATE = "NEED_UPDATE";

    public static final String SHOW_MAIN_TOOLTIPS = "showMainTooltips";

    public static final String SHOW_STREAM_TOOLTIPS = "showStreamTooltips";

    public static final float TEXTVIEW_LINE_SPACING_MULTIPLIER = 1.0F;

    public static final String kAnonymousAccountOnboardedKey = "anonymousAccountOnboardedKey";

    public static final String kContactPermissionResultKey = "contactPermissionResultKey";

    public static final boolean kDefaultConfirmPasswordOnAccountCreation = false;

    public static final boolean kDefaultEventUserSettingsAllowDownloadShareEnabled = true;

    public static final boolean kDefaultEventUserSettingsNotificationsEnabled = true;

    public static final boolean kDefaultShowUpdatingDialogs = false;

    public static final String kCyvoTorAuthPrefix = "YOUR_AUTH_PREFIX";

    public static final String kCyvoTorWebsiteUrl = "http://studio.example";

    // kFirebaseAssetCreatedAt, kFirebaseEventCreatedAt and kFirebaseEventsCreatedAt all hold the
    // same field name, so asset and event queries sort or filter on an identically named key.
    public static final String kFirebaseAssetCreatedAt = "createdAt";

    // Shares the literal "state" with kFirebaseEventState, so assets and events store their state
    // under the same field name.
    public static final String kFirebaseAssetState = "state";

    // The table-name constants name top-level collections; editing one points every read and write
    // that uses it at a different collection.
    public static final String kFirebaseAssetsTableName = "assets";

    public static final String kFirebaseCommentsTableName = "comments";

    public static final String kFirebaseContactsTableName = "contacts";

    public static final String kFirebaseDevicesTableName = "devices";

    public static final String kFirebaseEventCreatedAt = "createdAt";

    public static final String kFirebaseEventState = "state";

    public static final String kFirebaseEventType = "type";

    public static final String kFirebaseEventsCreatedAt = "createdAt";

    public static final String kFirebaseEventsTableName = "events";

    public static final String kFirebaseJobsTableName = "jobs";

    public static final String kFirebaseLikesTableName = "likes";

    // The owner field name is not tied to a single table, unlike the prefixed asset and event
    // field names.
    public static final String kFirebaseOwnerID = "ownerId";

    public static final String kFirebasePurchasesTableName = "purchases";

    public static final String kFirebaseSettingsTableName = "settings";

    public static final String kFirebaseTemplatesTableName = "templates";

    public static final String kFirebaseUsersTableName = "users";

    public static final String kInfoKeyOnInviteAdded = "kInfoKeyOnInviteAdded";

    public static final String kInfoMaxAlbumTitle = "kInfoMaxAlbumTitle";

    public static final String kInfoMaxDisplayName = "kInfoMaxDisplayName";

    public static final String kLastTabSelected = "lastTabSelected";

    public static final String kLaunchCountKey = "launchCountKey";

    public static final String kLocationPermissionResultKey = "locationPermissionResultKey";

    // Keys for reading a notification payload; kNotificationType shares the literal "type" with
    // kFirebaseEventType.
    public static final String kNotificationAssetID = "assetId";

    public static final String kNotificationEventID = "eventId";

    public static final String kNotificationMessage = "message";

    public static final String kNotificationPermissionResultKey = "notificationPermissionResultKey";

    public static final String kNotificationTitle = "title";

    public static final String kNotificationTokenCacheKey = "kNotificationTokenCacheKey";

    public static final String kNotificationType = "type";

    // Platform strings for the two supported device platforms; a device record would carry one of
    // them.
    public static final String kPlatformTypeAndroid = "android";

    public static final String kPlatformTypeiOS = "ios";

    public static final String kPrivacyPolicyUrl = "https://studio.example/privacy-policy.html";

    // Store product ids for the complimentary, per-stream and monthly purchases; they must match
    // the ids configured with the store exactly.
    public static final String kPurchaseComplimentaryProductId = "com.cyvotor.eventphotos.complimentary";

    public static final String kPurchaseStreamProductId = "com.cyvotor.eventphotos.stream";

    public static final String kPurchaseSubscriptionProductId = "com.cyvotor.eventphotos.monthly";

    public static final String kShareAppUrl = "http://studio.example";

    public static final String kSupportEmail = "info@studio.example";

    public static final String kTermsOfUseUrl = "https://studio.example/terms-conditions.html";

    public static final boolean kUseDynamicLinks = true;

    public static final boolean kUseImageColor = false;

    public static final String kWelcomeMessageKey = "welcomeMessageKey";

    public static final String kWriteReviewUrl = "http://studio.example";

    // The two fallback limits are typed long, unlike the Integer limits below, so they compare
    // with long counts without unboxing.
    public static final long maxUploadsPerFreePercentMinThresholdFallback = 100L;

    public static final long maxUploadsPerPaidStreamFallback = 200L;

    // From here the numeric values are boxed Integer rather than int, so comparing two of them
    // with == compares objects rather than numbers.
    public static final Integer kDefaultEventUserSettingsNotificationThreshold = 5;

    public static final Integer DEFAULT_MAXIMUM_DISPLAY_NAME_LENGTH = 12;

    public static final Integer DEFAULT_MAXIMUM_ALBUM_TITLE_LENGTH = 40;

    public static final Integer DFEAULT_SHARE_CODE_LENGTH = 8;

    // 86400000 is 24 × 60 × 60 × 1000, and the hour value below is 60 × 60 × 1000 = 3600000; both
    // fit well within the int range.
    public static final Integer MILLISECONDS_PER_DAY = 86400000;

    public static final Integer MILLISECONDS_PER_HOUR = 3600000;

    public static final Integer EVENT_END_EXTENSION_IN_DAYS = 1;

    // Date-time pickers step in 15-minute intervals, so an hour has four choices.
    public static final Integer EVENT_DATE_TIME_INTERVAL_IN_MINUTES = 15;

    // 1200 seconds is a 20-minute video limit.
    public static final Integer kDefaultMaximumVideoDurationSeconds = 1200;

    public static final Integer kDefaultMaximumImageSelectionCount = 10;

    public static final Integer kDefaultMaxUploadsPerFreeStream = 25;
}
