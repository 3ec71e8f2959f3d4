/*
 * Click handler that shares an asset from the image page through the system chooser. It applies
 * the same viewer and anonymous role checks as the other handlers, then blocks sharing when the
 * asset disallows it and the current user did not create it. Videos go out as plain text: on a
 * background task the asset URL is sent to a URL-shortening service. Other assets go out as an
 * image file saved from the page's bitmap and exposed through the app's file provider.
 */
package com.cyvotor.eventphotos.fragments

import android.content.Intent
import android.os.AsyncTask
import android.view.View

import androidx.core.content.FileProvider

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.BaseActivity
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

class ShareClickListener(
    private val imagePage: ImagePageFragment,
    private val eventPhoto: EventAsset
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Same role checks as delete and flag, written with an explicit null test; missing
        // settings mean no role block.
        if (imagePage.eventUserSettings != null &&
            imagePage.eventUserSettings!!.role == Enums.EventUserRole.Viewer.value
        ) {
            imagePage.showMessage(imagePage.getString(R.string.viewer_permission_limit))
            return
        }
        if (imagePage.eventUserSettings != null &&
            imagePage.eventUserSettings!!.role == Enums.EventUserRole.Anonymous.value
        ) {
            imagePage.showMessage(imagePage.getString(R.string.account_required))
            return
        }
        var isOwner = false
        val user: EventUser? = AccountManager.instance.currentUser
        if (user != null)
            isOwner = user.userId == eventPhoto.creatorId
        // The asset's creator passes this check even when isAllowShare is false; for anyone else
        // the refusal message depends on whether the asset is a video.
        if (!eventPhoto.isAllowShare && !isOwner) {
            if (eventPhoto.type == Enums.EventAssetType.Video.value)
                imagePage.showMessage(imagePage.getString(R.string.share_not_allowed_video))
            else
                imagePage.showMessage(imagePage.getString(R.string.share_not_allowed))
            return
        }

            val context = imagePage.context
            // Without a context nothing is shared and no message is shown.
            if (context != null) {
                if (eventPhoto.type == Enums.EventAssetType.Video.value) {
                    // The network read runs off the main thread on AsyncTask's serial executor.
                    AsyncTask.execute {
                        run {
                            // Loading is shown, and later hidden, only while the fragment is
                            // attached to an activity, which is cast to BaseActivity.
                            if(imagePage.activity != null)
                            (imagePage.activity as BaseActivity).showLoading()
                            // Shorten the video link; fall back to the asset's share link if nothing comes back
                            val tinyUrl =
                                URL("https://tinyurl.com/api-create.php?url=" + URLEncoder.encode(eventPhoto.url, "UTF-8"))
                            // The reply is read line by line and joined with no separators, so a
                            // reply with zero lines leaves finalUrl empty.
                            val reader = BufferedReader(InputStreamReader(tinyUrl.openStream()))
                            var finalUrl = ""
                            var url: String?
                            do {
                                url = reader.readLine()
                                if (url != null)
                                    finalUrl += url
                            } while (url != null)

                            reader.close()
                            if(imagePage.activity != null)
                                (imagePage.activity as BaseActivity).hideProgress()
                            if (finalUrl.isEmpty())
                                finalUrl = eventPhoto.shareLink
                            val shareIntent: Intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, finalUrl)
                            }
                            imagePage.startActivity(Intent.createChooser(shareIntent, "Share"))

                        }
                    }


                } else {
                    // Non-video assets need the page's shareBitmap; when it or the saved file is
                    // null the click does nothing.
                    val bitmap = imagePage.shareBitmap
                    if (bitmap != null) {
                        val file = CameraManager.saveImageTemporary(
                            imagePage.activity,
                            null,
                            bitmap
                        )
                        if (file != null) {
                            val shareIntent: Intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "image/jpg"
                                // The authority is the package name plus ".fileprovider", so for
                                // package a.b it is a.b.fileprovider, which has to match a
                                // FileProvider declared for the app.
                                putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                        context, imagePage.activity?.getPackageName() +
                                                ".fileprovider", file
                                    ))

                                // The read grant lets the receiving app open the content URI.
                                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            }
                            imagePage.startActivity(Intent.createChooser(shareIntent, "Share"))
                        }
                    }
                }
            }


    }
}
