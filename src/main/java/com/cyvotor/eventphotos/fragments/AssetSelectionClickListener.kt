/*
 * Handles a click by opening CameraManager's asset selection sheet, then uploading a new photo and
 * making it the event's primary photo. The photo can come from the camera, from the gallery, or
 * from a file handed straight back through the sheet's own onResponse. The camera and gallery
 * paths first ask PermissionManager whether one more upload is allowed, and show the matching
 * prompt when it is not. All three paths then run the same chain: uploadPhotoForEvent, set
 * primaryPhotoId, updateEvent, hide the spinner, and load the new image into
 * eventTemplateImageView on the UI thread. All state is read from the outer SettingsFragment when
 * each callback runs.
 */
package com.cyvotor.eventphotos.fragments

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.managers.CameraManagerResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.PermissionManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import java.io.File

/**
 * Holds no state of its own. Every read of event, settings, activity and view goes through the
 * outer fragment when a callback fires, so the async callbacks see the fragment as it is at that
 * moment, not as it was at click time.
 */
internal class AssetSelectionClickListener(private val outer: SettingsFragment) : View.OnClickListener {
    /**
     * Exposes the owning SettingsFragment to code that holds this listener.
     */
    val fragment get() = outer

    /**
     * The clicked view is ignored; only the fragment's event and its assets matter.
     */
    override fun onClick(view: View?) {
        // If the fragment has no event, or the event has no asset list, the click does nothing.
        // The list is cast to ArrayList for the sheet, and its size is passed to canUploadAsset as
        // the current asset count.
        outer.event?.assets?.let { 
            // Stores the event in a shared field on CameraManager before the sheet opens, so it is
            // already in place during the selection flow.
            CameraManager.event = outer.event
            // The CameraManagerResponse below receives the user's choice: camera, gallery, or a
            // ready file through onResponse. Its video callback is empty, so choosing video does
            // nothing here.
            CameraManager.showImageSelectionWithAssets(
                outer.activity,
                true,
                1,
                it as ArrayList<EventAsset>,
                object : CameraManagerResponse {
                    // Camera path. The camera is opened only when the permission check returns
                    // Allowed.
                    override fun onCameraImagePickerSelected() {
                        // Passes the event, its current asset count, the current user, the
                        // fragment's settings and the anonymous-account flag. The callback's third
                        // value is unused.
                        PermissionManager.instance.canUploadAsset(
                            outer.event,
                            it.size,
                            AccountManager.instance.currentUser,
                            outer.settings,
                            AccountManager.instance.isAnonymousAccount,
                            { permissionResult, message, _ ->
                                if (permissionResult == Enums.PermissionResult.Allowed) {
                                    CameraManager.requestCamera(
                                        outer.activity,
                                        true,
                                        object : CameraManagerResponse {
                                            // The picker callbacks are no-ops in this inner
                                            // response; only the captured file delivered to
                                            // onResponse is used.
                                            override fun onCameraImagePickerSelected() {}

                                            override fun onGalleryImagePickerSelected() {}

                                            override fun onGalleryVideoPickerSelected() {}

                                            override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                                                // Only a successful result with a non-null file that
                                                // is not a video gets uploaded. Any other result
                                                // ends silently, and the spinner is never shown.
                                                if (success && file != null && !isVideo) {
                                                    // Every branch of the two calls below ends in
                                                    // hideProgress, so this spinner is cleared on both
                                                    // upload and update outcomes.
                                                    outer.showLoading()
                                                    // Uploads the file as a file URI. The admin flag is
                                                    // true only when the settings role equals the Admin
                                                    // role value, and it is false when settings is null.
                                                    // The remaining null and false arguments are the
                                                    // same for every path in this listener.
                                                    EventManager.instance.uploadPhotoForEvent(
                                                        outer.context,
                                                        outer.event,
                                                        Uri.fromFile(file),
                                                        (outer.settings?.role == Enums.EventUserRole.Admin.value),
                                                        null,
                                                        false,
                                                        false,
                                                        object : CompletionListenerTwoResponse<String, EventAsset> {
                                                            override fun onResponse(
                                                                assetID: String?,
                                                                asset: EventAsset?
                                                            ) {
                                                                // The new asset id is written onto the same event
                                                                // object that updateEvent receives next, so the
                                                                // update carries the new primary photo. Without this
                                                                // step, the previous primaryPhotoId would be sent.
                                                                outer.event?.primaryPhotoId = asset?.assetId
                                                                EventManager.instance.updateEvent(
                                                                    outer.event,
                                                                    object :
                                                                        CompletionListenerTwoResponse<Boolean, Event?> {
                                                                        // Both response values are ignored; reaching
                                                                        // onResponse is enough to refresh the image.
                                                                        override fun onResponse(
                                                                            responseOne: Boolean?,
                                                                            responseTwo: Event?
                                                                        ) {
                                                                            // The spinner is hidden first, whatever the returned
                                                                            // values are.
                                                                            outer.hideProgress()
                                                                            // View lookups and Glide run on the UI thread. If
                                                                            // the fragment has lost its activity, the safe call
                                                                            // skips the image refresh.
                                                                            outer.activity?.runOnUiThread(object : Runnable {
                                                                                override fun run() {
                                                                                    // The fragment's view can be destroyed while the
                                                                                    // upload is in flight. This null check keeps
                                                                                    // requireView, which throws when there is no view,
                                                                                    // from being reached.
                                                                                    if (outer.view?.findViewById<ImageView>(R.id.eventTemplateImageView) != null) {
                                                                                        // Loads the uploaded asset's URL into the template
                                                                                        // image. The Glide request is tied to that same
                                                                                        // ImageView.
                                                                                        Glide.with(outer.requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                                                                                            .load(asset?.url)
                                                                                            .into(outer.requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                                                                                    }
                                                                                }
                                                                            })
                                                                        }

                                                                        // On update failure the error message is dropped.
                                                                        // The primaryPhotoId set above stays on the local
                                                                        // event object.
                                                                        override fun onFailure(errorMessage: String?) {
                                                                            outer.hideProgress()
                                                                        }
                                                                    })
                                                            }

                                                            // On upload failure only the spinner is hidden;
                                                            // primaryPhotoId is left as it was.
                                                            override fun onFailure(errorMessage: String?) {
                                                                outer.hideProgress()
                                                            }
                                                        })
                                                }
                                            }
                                        })
                                } else if (permissionResult == Enums.PermissionResult.AccountRequired) {
                                    GeneralHelper.showAccountRequiredPrompt(outer.activity)
                                } else if (permissionResult == Enums.PermissionResult.AnonymousLimitReached) {
                                    GeneralHelper.showAnonymousLimitPrompt(outer.activity)
                                } else if (permissionResult == Enums.PermissionResult.PaymentRequired) {
                                    // PaymentRequired opens the upgrade prompt for this particular
                                    // event.
                                    GeneralHelper.showUpgradeStreamRequiredPrompt(
                                        outer.activity,
                                        outer.event
                                    )
                                } else {
                                    // Any result other than the four handled cases shows the
                                    // message returned by canUploadAsset.
                                    outer.showMessage(message)
                                }
                            })
                    }

                    // Gallery path. It uses the same permission check and outcome handling as the
                    // camera path, but the file comes from pickImage instead of the camera.
                    override fun onGalleryImagePickerSelected() {
                        PermissionManager.instance.canUploadAsset(
                            outer.event,
                            it.size,
                            AccountManager.instance.currentUser,
                            outer.settings,
                            AccountManager.instance.isAnonymousAccount,
                            { permissionResult, message, _ ->
                                if (permissionResult == Enums.PermissionResult.Allowed) {
                                    // Opens the gallery picker. Its response repeats the camera
                                    // path's chain of upload, primary-photo change and image
                                    // refresh.
                                    CameraManager.pickImage(outer.activity, 1, object :
                                        CameraManagerResponse {
                                        override fun onCameraImagePickerSelected() {}

                                        override fun onGalleryImagePickerSelected() {}

                                        override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                                            // Same filter as the camera path: the result must
                                            // succeed, carry a file, and not be a video.
                                            if (success && file != null && !isVideo) {
                                                outer.showLoading()
                                                EventManager.instance.uploadPhotoForEvent(
                                                    outer.context,
                                                    outer.event,
                                                    Uri.fromFile(file),
                                                    (outer.settings?.role == Enums.EventUserRole.Admin.value),
                                                    null,
                                                    false,
                                                    false,
                                                    object : CompletionListenerTwoResponse<String, EventAsset> {
                                                        override fun onResponse(
                                                            assetID: String?,
                                                            asset: EventAsset?
                                                        ) {
                                                            // The primary photo is set before updateEvent for
                                                            // the same reason as in the camera path.
                                                            outer.event?.primaryPhotoId = asset?.assetId
                                                            EventManager.instance.updateEvent(
                                                                outer.event, object :
                                                                    CompletionListenerTwoResponse<Boolean, Event?> {
                                                                    override fun onResponse(
                                                                        responseOne: Boolean?,
                                                                        responseTwo: Event?
                                                                    ) {
                                                                        // The spinner is cleared before the UI-thread
                                                                        // refresh, whatever updateEvent returned.
                                                                        outer.hideProgress()
                                                                        outer.activity?.runOnUiThread(object : Runnable {
                                                                            override fun run() {
                                                                                // This guard protects requireView against a
                                                                                // destroyed fragment view, as in the camera path.
                                                                                if (outer.view?.findViewById<ImageView>(R.id.eventTemplateImageView) != null) {
                                                                                    Glide.with(outer.requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                                                                                        .load(asset?.url)
                                                                                        .into(outer.requireView().findViewById<ImageView>(R.id.eventTemplateImageView))
                                                                                }
                                                                            }
                                                                        })
                                                                    }

                                                                    override fun onFailure(errorMessage: String?) {
                                                                        outer.hideProgress()
                                                                    }
                                                                })
                                                        }

                                                        // Upload failure only clears the spinner.
                                                        override fun onFailure(errorMessage: String?) {
                                                            outer.hideProgress()
                                                        }
                                                    })
                                            }
                                        }

                                        override fun onGalleryVideoPickerSelected() {}
                                    })
                                } else if (permissionResult == Enums.PermissionResult.AccountRequired) {
                                    GeneralHelper.showAccountRequiredPrompt(outer.activity)
                                } else if (permissionResult == Enums.PermissionResult.AnonymousLimitReached) {
                                    GeneralHelper.showAnonymousLimitPrompt(outer.activity)
                                } else if (permissionResult == Enums.PermissionResult.PaymentRequired) {
                                    GeneralHelper.showUpgradeStreamRequiredPrompt(
                                        outer.activity,
                                        outer.event
                                    )
                                } else {
                                    outer.showMessage(message)
                                }
                            })
                    }

                    // Handles a file delivered straight from the selection sheet. This path
                    // uploads without the canUploadAsset check that comes before the camera and
                    // gallery paths.
                    override fun onResponse(success: Boolean, file: File?, isVideo: Boolean) {
                        // The same success, non-null file and non-video filter applies here too.
                        if (success && file != null && !isVideo) {
                            outer.showLoading()
                            // Same upload arguments as the other two paths, with the admin flag
                            // taken from the settings role.
                            EventManager.instance.uploadPhotoForEvent(
                                outer.context,
                                outer.event,
                                Uri.fromFile(file),
                                (outer.settings?.role == Enums.EventUserRole.Admin.value),
                                null,
                                false,
                                false,
                                object : CompletionListenerTwoResponse<String, EventAsset> {
                                    override fun onResponse(assetID: String?, asset: EventAsset?) {
                                        // Same order as the other paths: set primaryPhotoId, then
                                        // call updateEvent with that event, then refresh the
                                        // image.
                                        outer.event?.primaryPhotoId = asset?.assetId
                                        EventManager.instance.updateEvent(
                                            outer.event,
                                            object :
                                                CompletionListenerTwoResponse<Boolean, Event?> {
                                                override fun onResponse(
                                                    responseOne: Boolean?,
                                                    responseTwo: Event?
                                                ) {
                                                    // The spinner shown above is cleared once the update
                                                    // responds.
                                                    outer.hideProgress()
                                                    outer.activity?.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            // The image is refreshed only while the fragment
                                                            // still has a view; otherwise requireView would
                                                            // throw.
                                                            if (outer.view?.findViewById<ImageView>(R.id.eventTemplateImageView) != null) {
                                                                Glide.with(
                                                                    outer.requireView()
                                                                        .findViewById<ImageView>(R.id.eventTemplateImageView)
                                                                )
                                                                    .load(asset?.url)
                                                                    .into(
                                                                        outer.requireView()
                                                                            .findViewById<ImageView>(R.id.eventTemplateImageView)
                                                                    )
                                                            }
                                                        }
                                                    })
                                                }

                                                // Update failure clears the spinner, and the error
                                                // text is dropped.
                                                override fun onFailure(errorMessage: String?) {
                                                    outer.hideProgress()
                                                }
                                            })
                                    }

                                    // Upload failure clears the spinner and leaves the event
                                    // untouched.
                                    override fun onFailure(errorMessage: String?) {
                                        outer.hideProgress()
                                    }
                                })
                        }
                    }

                    // A video choice from the sheet is ignored, so selecting it has no effect.
                    override fun onGalleryVideoPickerSelected() {}
                })
        }
    }
}
