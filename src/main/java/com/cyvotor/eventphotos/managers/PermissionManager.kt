/*
 * Decides whether the user may create a stream, upload to an event, invite people, delete a stream
 * or flag an asset, and reports a PermissionResult with an optional localized message through a
 * callback. Every caller uses the single shared instance, and initialize must run first, because
 * message strings are read through context!!. Each check stops at its first denial. Most checks
 * answer before returning, but an anonymous owner's upload check answers only once EventManager
 * has counted the stream's uploads. Account state comes from AccountManager and FirebaseAuth, and
 * limits come from ConfigManager and Constants.
 */
package com.cyvotor.eventphotos.managers

import android.content.Context
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.auth.FirebaseAuth

class PermissionManager {

    /**
     * Stays null until initialize runs, and any branch that builds a message before then throws
     * NullPointerException at context!!.
     */
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context
    }

    /**
     * Anonymous callers are refused before AccountManager is read. After that, the reply depends
     * on the current user's type value. A Monthly user gets PaymentRequired only when
     * AccountManager reports no available purchase.
     */
    fun canCreateStream(isAnonymous: Boolean, callback: CompletionListenerTwoResponse<Enums.PermissionResult, String?>) {
        if (isAnonymous) {
            callback.onResponse(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required))
            return
        }

        AccountManager.getInstance().currentUser?.let { user ->
            when (user.type) {
                Enums.EventUserType.Anonymous.value -> {
                    callback.onResponse(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required))
                }
                Enums.EventUserType.Cancelled.value -> {
                    callback.onResponse(Enums.PermissionResult.PaymentRequired, context!!.getString(R.string.payment_required))
                }
                Enums.EventUserType.Registered.value -> {
                    callback.onResponse(Enums.PermissionResult.Allowed, null)
                }
                Enums.EventUserType.Monthly.value -> {
                    if (AccountManager.getInstance().availablePurchase == null) {
                        callback.onResponse(Enums.PermissionResult.PaymentRequired, context!!.getString(R.string.payment_required))
                    }
                }
                Enums.EventUserType.Complimentary.value -> {
                    callback.onResponse(Enums.PermissionResult.Allowed, null)
                }
            }
        }
    }

    /**
     * A null event, a null maxUploads or a maxUploads of 0 all mean the stream has no limit.
     * Otherwise the limit is reached once assetCount meets it. With a limit of 50, 49 assets give
     * Allowed and 50 give PaymentRequired. A null assetCount always gives Allowed.
     */
    fun hasReachedMaxUploads(event: Event?, assetCount: Int?): Enums.PermissionResult {
        if (null == event) {
            return Enums.PermissionResult.Allowed
        }

        if (null == event.maxUploads) {
            return Enums.PermissionResult.Allowed
        }

        event.maxUploads?.let { maxUploads ->
            if (0 == maxUploads) {
                return Enums.PermissionResult.Allowed
            }
        }

        return if (null != assetCount && assetCount >= event.maxUploads!!) {
            Enums.PermissionResult.PaymentRequired
        } else {
            Enums.PermissionResult.Allowed
        }
    }

    /**
     * The callback's Int is how many more items may be selected. Every denial reports 0.
     */
    fun canUploadAsset(event: Event?,
                       assetCount: Int?,
                       eventUser: EventUser?,
                       eventUserSettings: EventUserSettings?,
                       isAnonymous: Boolean,
                       callback: ((Enums.PermissionResult, String?, Int) -> Unit)?) {
        if (isAnonymous) {
            // An anonymous caller may upload only to an event it owns, where ownerId matches its
            // userId. A non-owner gets AccountRequired, and a missing id or a null event gives
            // GeneralDenied.
            if (null != eventUser && null != eventUser.userId && null != event && null != event.eventId) {
                if (0 == event.ownerId.compareTo(eventUser.userId!!)) {

                    // Anonymous owners are limited by the number of uploads already in the stream
                    EventManager.getInstance().getNumberOfUploads(event, null, object : CompletionListenerTwoResponse<Boolean, Int> {
                        override fun onResponse(responseOne: Boolean, responseTwo: Int) {
                            // A configured value of 0 or less skips the limit check entirely.
                            val maxUploads = ConfigManager.getInstance().maxAnonymousUploadsPerStream
                            if (maxUploads > 0) {
                                if (responseTwo >= maxUploads) {
                                    callback?.invoke(Enums.PermissionResult.AnonymousLimitReached, null, 0)
                                    return
                                }
                            }

                            // Example: with a limit of 20 and 15 uploads so far, the count is
                            // min(kDefaultMaximumImageSelectionCount, 5).
                            callback?.invoke(Enums.PermissionResult.Allowed, null, Math.min(Constants.kDefaultMaximumImageSelectionCount, (maxUploads - responseTwo).toInt()))
                        }

                        // If the upload count cannot be fetched, the upload is still allowed, but
                        // with 0 as the selection count.
                        override fun onFailure(errorMessage: String) {
                            callback?.invoke(Enums.PermissionResult.Allowed, null, 0)
                        }
                    })

                    return
                }

                callback?.invoke(Enums.PermissionResult.AccountRequired, null, 0)
                return
            }

            callback?.invoke(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.no_posting_permissions), 0)
            return
        }

        // Registered users are checked in this order: stream limit, upload window, expiry, lock,
        // and then role. A non-Allowed result here can only come from a non-null event.
        when (hasReachedMaxUploads(event, assetCount)) {
            Enums.PermissionResult.Allowed -> {}
            else -> {
                if (event!!.isOwner) {
                    // Owners who hit the limit get PaymentRequired, while other members get
                    // StreamLimitReached with a different message.
                    callback?.invoke(Enums.PermissionResult.PaymentRequired, context!!.getString(R.string.owner_stream_exceeded_max_uploads), 0)
                } else {
                    callback?.invoke(Enums.PermissionResult.StreamLimitReached, context!!.getString(R.string.user_stream_exceeded_max_uploads), 0)
                }
                return
            }
        }

        if (!event!!.isEventOpenForUploads) {
            // The message is formatted with the pre-event window length in hours, taken from
            // ConfigManager.
            callback?.invoke(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.event_locked_until_start, ConfigManager.getInstance().getPreEventWindowHours()), 0)
            return
        }

        if (event.hasExpired()) {
            callback?.invoke(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.event_expired), 0)
            return
        }

        if (event.isLocked) {
            callback?.invoke(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.event_locked_out), 0)
            return
        }

        // Role checks apply only when settings are supplied. Without them the caller moves on to
        // the count calculation.
        eventUserSettings?.let {
            if (eventUserSettings.role == Enums.EventUserRole.Viewer.value) {
                callback?.invoke(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.viewer_permission_limit), 0)
                return
            }

            if (eventUserSettings.role == Enums.EventUserRole.Anonymous.value) {
                callback?.invoke(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required), 0)
                return
            }
        }

        // Remaining uploads: bounded by the stream's own limit if set (0 is no limit), otherwise by
        // the free stream limit
        var maxUploads = 0
        // Example: with a limit of 30 and 25 assets the count is min(default, 5). If a limit is
        // set but assetCount is null, the count stays 0. With no limit, a free-stream allowance of
        // 100 and 40 assets give 60, and a null assetCount gives the full 100.
        event.maxUploads?.let { eventMaxUploads ->
            assetCount?.let {
                maxUploads = if (0 == eventMaxUploads) Constants.kDefaultMaximumImageSelectionCount
                    else Math.min(Constants.kDefaultMaximumImageSelectionCount, eventMaxUploads.minus(assetCount))
            }
        } ?: run {
            assetCount?.let {
                maxUploads = (ConfigManager.getInstance().maxUploadsPerFreeStream - assetCount).toInt()
            } ?: run {
                maxUploads = ConfigManager.getInstance().maxUploadsPerFreeStream.toInt()
            }
        }

        callback?.invoke(Enums.PermissionResult.Allowed, null, maxUploads)
    }

    /**
     * eventUser.userId is force-unwrapped, so a null userId throws here unless an earlier check
     * has already returned.
     */
    fun canInvitePeople(event: Event, eventUser: EventUser, eventUserSettings: EventUserSettings?, isAnonymous: Boolean, callback: CompletionListenerTwoResponse<Enums.PermissionResult, String?>) {
        if (isAnonymous) {
            callback.onResponse(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required))
            return
        }

        eventUserSettings?.let {
            if (eventUserSettings.role == Enums.EventUserRole.Anonymous.value) {
                callback.onResponse(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required))
                return
            }
        }

        // Where the stream does not allow invites, only its owner and admins may invite.
        if (0 != event.ownerId.compareTo(eventUser.userId!!) && !event.isAllowInvites) {
            if (Enums.EventUserRole.Admin.value != eventUserSettings?.role) {
                callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.no_invite_permissions))
                return
            }
        }

        callback.onResponse(Enums.PermissionResult.Allowed, null)
    }

    /**
     * Anonymous callers are refused outright. Otherwise, when there is a signed-in Firebase user
     * and an event with an id, the stream cannot be deleted if its id equals that user's uid or if
     * the caller is not its owner. In every other case deletion is Allowed.
     */
    fun canDeleteStream(event: Event?, eventUser: EventUser, eventUserSettings: EventUserSettings, isAnonymous: Boolean, callback: CompletionListenerTwoResponse<Enums.PermissionResult, String?>) {
        if (isAnonymous) {
            callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.general_not_allowed))
            return
        }

        FirebaseAuth.getInstance().currentUser?.let {
            if (null != event && null != event.eventId) {
                // The event id is compared against the signed-in Firebase uid, and a match is
                // refused.
                if (0 == event.eventId!!.compareTo(FirebaseAuth.getInstance().currentUser!!.uid)) {
                    callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.general_not_allowed))
                    return
                }

                if (0 != event.ownerId.compareTo(eventUser.userId!!)) {

                    callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.general_not_allowed))
                    return
                }
            }
        }

        callback.onResponse(Enums.PermissionResult.Allowed, null)
    }

    /**
     * Anonymous callers may flag only when there is a signed-in Firebase user and the event id
     * equals that user's uid. Everyone else anonymous is denied with the posting-permission
     * message.
     */
    fun canFlagAsset(event: Event?, eventUser: EventUser, eventUserSettings: EventUserSettings?, isAnonymous: Boolean, callback: CompletionListenerTwoResponse<Enums.PermissionResult, String?>) {
       if (isAnonymous) {
            FirebaseAuth.getInstance().currentUser?.let {
                if (null != event && null != event.eventId) {
                    if (0 == event.eventId!!.compareTo(FirebaseAuth.getInstance().currentUser!!.uid)) {
                        callback.onResponse(Enums.PermissionResult.Allowed, null)
                        return
                    }
                }
            }

            callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.no_posting_permissions))
            return
        }
        // A registered Viewer is denied and a registered user holding the Anonymous role must sign
        // up. Any other role, or no settings at all, is Allowed.
        eventUserSettings?.let {
            if (eventUserSettings.role == Enums.EventUserRole.Viewer.value) {
                callback.onResponse(Enums.PermissionResult.GeneralDenied, context!!.getString(R.string.viewer_permission_limit))
                return

            } else if (eventUserSettings.role == Enums.EventUserRole.Anonymous.value) {
                callback.onResponse(Enums.PermissionResult.AccountRequired, context!!.getString(R.string.account_required))
                return
            }
        }

        callback.onResponse(Enums.PermissionResult.Allowed, null)
    }

    companion object {
        private val TAG = EventManager::class.java.simpleName

        /**
         * Created once, when the class first loads. getInstance returns this same object, so the
         * context set by initialize is shared by all callers.
         */
        @JvmField val instance = PermissionManager()
        fun getInstance() = instance
    }
}
