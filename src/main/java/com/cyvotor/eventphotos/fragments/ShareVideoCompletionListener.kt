/*
 * Completion callback for a video save started from a DownloadClickListener: it hides the
 * fragment's progress, then shows a short toast on success or a could-not-download message on
 * failure.
 */
package com.cyvotor.eventphotos.fragments

import android.widget.Toast

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListener

class ShareVideoCompletionListener(private val click: DownloadClickListener): CompletionListener {
    override fun onComplete(success: Boolean) {
        click.fragment.hideProgress()
        if (success) {
            Toast.makeText(click.fragment.context, R.string.video_saved_library, Toast.LENGTH_SHORT).show()
        } else {
            click.fragment.showMessage(click.fragment.getString(R.string.could_not_download_video))
        }
    }

}
