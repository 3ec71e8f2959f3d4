/*
 * Groups the app's enumerations as nested enums, each pairing its constants with an explicit int
 * code returned by getValue. Most codes run 0, 1, 2 in declaration order and so equal the ordinal,
 * but several end with a jump to 10 or 100, where ordinal and code part ways. Only EventUserRole
 * offers a lookup from a number back to a constant, and it indexes by ordinal; the other enums
 * convert only from constant to code.
 */
package com.cyvotor.eventphotos;

public class Enums {

    public enum RequestedAction {
        None(0),
        UpgradeStream(1),
        UploadImage(2),
        CreateStream(3),
        CreateArchiveJob(4),
        CreatePrintJob(5),
        CreateStoreJob(6);

        /**
         * The code lives in a final field set by the constructor; numbers stored or compared
         * should come from getValue rather than ordinal(), since the two differ wherever a code
         * skips ahead.
         */
        private final int value;

        RequestedAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * EventUserType and EventUserRole both start with Anonymous at 0, but their later codes mean
     * different things, so a number alone does not say which enum it belongs to.
     */
    public enum EventUserType {
        Anonymous(0),
        Registered(1),
        Monthly(2),
        Cancelled(3),
        Expired(4),
        Complimentary(5);

        private final int value;

        EventUserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PermissionResponse {
        Unknown(0),
        Yes(1),
        No(2),
        Later(3);

        private final int value;

        PermissionResponse(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public enum PromptUserType {
        NotificationPermission(0),
        LocationPermission(1),
        Info(2),
        ContactPermission(3),
        ForceUpgrade(4);

        private final int value;

        PromptUserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * StreamBannerAction and HomeBannerAction share codes 0, 1 and 3, but code 2 means
     * UpgradeStream here and Subscribe below, so a stored 2 is ambiguous without knowing its
     * banner.
     */
    public enum StreamBannerAction {
        None(0),
        Feedback(1),
        UpgradeStream(2),
        CreateAccount(3);

        private final int value;

        StreamBannerAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum HomeBannerAction {
        None(0),
        Feedback(1),
        Subscribe(2),
        CreateAccount(3);

        private final int value;

        HomeBannerAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TypeOption {
        All(0),
        Photos(1),
        Videos(2);

        private final int value;

        TypeOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * FilterOption codes 2, 3 and 4 match the EventAssetState constants of the same names, but
     * Approved is 1 here and 0 in EventAssetState, where 1 is ModeratedApproved.
     */
    public enum FilterOption {
        All(0),
        Approved(1),
        NeedApproval(2),
        Flagged(3),
        ModeratedDenied(4);

        private final int value;

        FilterOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SortOption {
        NewToOld(0),
        OldToNew(1),
        Alphabetical(2),
        /**
         * SortOptionMax has code 10 but ordinal 3, so its code is not a count of the three real
         * options before it.
         */
        SortOptionMax(10);

        private final int value;

        SortOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum JobState {
        Requested(0),
        Received(1),
        InProgress(2),
        Failed(3),
        Completed(4);

        private final int value;

        JobState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum JobType {
        Archive(0),
        Print(1),
        DeleteAccount(2),
        DeleteEvent(3),
        RemoveMember(4),
        UpgradeRequest(5);

        private final int value;

        JobType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventUserRole {
        Anonymous(0),
        Viewer(1),
        Member(2),
        Admin(3);

        private final int value;

        EventUserRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Indexes values() by position, so 0–3 give Anonymous through Admin, which here also equal
         * their codes (fromOridinal(2) returns Member); a negative argument or one above 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static EventUserRole fromOridinal(int ordinal) {
            return EventUserRole.values()[ordinal];
        }
    }

    public enum AssetSourceType {
        Unknown(0),
        Local(1),
        Facebook(2);

        private final int value;

        AssetSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0–9 follow declaration order, so for this enum the code and the ordinal are equal.
     */
    public enum EventNotificationType {
        Unknown(0),
        AssetAdded(1),
        EventInvite(2),
        AssetNeedsApproval(3),
        AssetCommentAdded(4),
        AssetLiked(5),
        CreateStreamReminder(6),
        InviteMembersReminder(7),
        UploadAssetsReminder(8),
        UpgradeRequested(9);

        private final int value;

        EventNotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventAssetType {
        Unkonwn(0),
        Image(1),
        Video(2);

        private final int value;

        EventAssetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventUserLikeState {
        Unknown(0),
        Liked(1),
        Unliked(2);

        private final int value;

        EventUserLikeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventUserCommentState {
        Active(0),
        Flagged(1),
        /**
         * Deleted has code 100 but ordinal 2, leaving room in the codes between the active states
         * and deletion.
         */
        Deleted(100);

        private final int value;

        EventUserCommentState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventAssetState {
        Approved(0),
        ModeratedApproved(1),
        NeedApproval(2),
        Flagged(3),
        ModeratedDenied(4),
        Pending(5),
        /**
         * Deleted jumps to code 100 while its ordinal is 6, so indexing values() with the stored
         * code would fail for it.
         */
        Deleted(100);

        private final int value;

        EventAssetState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventState {
        Active(0),
        Deleted(1),
        Archived(2),
        /**
         * All carries code 100 with ordinal 3, sitting apart from the real states Active, Deleted
         * and Archived.
         */
        All(100);

        private final int value;

        EventState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventType {
        Event(0),
        Device(1),
        Group(2),
        Location(3),
        /**
         * All again uses code 100, here with ordinal 4, set apart from the four real event types.
         */
        All(100);

        private final int value;

        EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PermissionResult {
        Allowed(0),
        AccountRequired(1),
        GeneralDenied(2),
        AnonymousLimitReached(3),
        PaymentRequired(4),
        /**
         * Codes 0–5 follow declaration order, with Allowed at 0 as the only success value.
         */
        StreamLimitReached(5);

        private final int value;

        PermissionResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
