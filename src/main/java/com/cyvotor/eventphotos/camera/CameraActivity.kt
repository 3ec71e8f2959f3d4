/*
 * Full-screen camera that takes a photo or records a video and hands the result to a preview
 * screen. A photo tap saves the captured bitmap to a temporary file and opens
 * PhotoPreviewActivity. The record button swaps the controls for a stop button and timer, and
 * stopping restores them and opens VideoPreviewActivity. Both previews use one request code, and a
 * result carrying SHOULD_DISMISS closes the camera. A ten-second countdown caps each recording
 * unless the current user has the video-duration override.
 */
package com.cyvotor.eventphotos.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.BaseActivity
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.CameraManager
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraKitEventCallback
import com.wonderkiln.camerakit.CameraKitImage
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File

class CameraActivity : BaseActivity() {
    var recordCountDownTimer: CountDownTimer? = null
    var videoFile: File? = null
    /**
     * Request code shared by the photo and video previews, so onActivityResult cannot tell which
     * one returned.
     */
    var PREVIEW = 4352

    companion object {
        /**
         * hideVideoButton is stored as a serializable extra, which onCreate reads back and casts
         * to Boolean.
         */
        fun getIntent(context: Context?, hideVideoButton: Boolean?) : Intent {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra("HIDE_VIDEO", hideVideoButton)
            return intent
        }
    }

    override fun getClassName(): String {
        return CameraActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        val hideVideo = intent.getSerializableExtra("HIDE_VIDEO") as Boolean
        cameraView.setMethod(1);
        cameraView.setVideoQuality(0)

        // True only when there is a current user whose override flag is true. A null user or flag
        // counts as false, which keeps the countdown.
        val hasTimerLessVideoDuration = ((AccountManager.instance.currentUser?.isOverrideVideoDuration) == true)
        if (hasTimerLessVideoDuration) {
            recordTimeTextView.text = ""
        }

        closeButton.setOnClickListener {
            finish()
        }

        photoButton.setOnClickListener {
            try {
                // The callback saves the bitmap and opens the photo preview with the file's path;
                // a null file passes a null path.
                cameraView.captureImage(CameraKitEventCallback<CameraKitImage> { cameraKitImage ->
                    val file = CameraManager.saveImageTemporary(this, null, cameraKitImage.bitmap)
                    startActivityForResult(PhotoPreviewActivity.getIntent(this, file?.absolutePath), PREVIEW)
                })
            } catch(error: Exception) {
                error.printStackTrace()
            }
        }

        switchCameraButton.setOnClickListener {
            if (cameraView.facing == CameraKit.Constants.FACING_BACK) {
                cameraView.facing = CameraKit.Constants.FACING_FRONT
            } else {
                cameraView.facing = CameraKit.Constants.FACING_BACK
            }
        }

        // Recording-only controls start hidden, and the record and stop handlers below switch
        // between the two control sets.
        recordTimeTextView.visibility = View.GONE
        stopRecordButton.visibility = View.GONE

        if (hideVideo) {
            recordVideoButton.visibility = View.GONE
        } else {
            recordVideoButton.visibility = View.VISIBLE
        }

        recordVideoButton.setOnClickListener {
            photoButton.visibility = View.GONE
            switchCameraButton.visibility = View.GONE
            recordVideoButton.visibility = View.GONE
            closeButton.visibility = View.GONE
            recordTimeTextView.visibility = View.VISIBLE
            stopRecordButton.visibility = View.VISIBLE

            // Each recording gets a new file, and videoFile keeps it so the stop handler can pass
            // its path to the preview.
            videoFile = CameraManager.createMediaStorageFile(it.context, true)

            if (!hasTimerLessVideoDuration) {
                // Counts down 10000 ms in 1000 ms steps. The displayed seconds are truncated, so
                // 4500 ms left shows as 4s.
                recordCountDownTimer = object : CountDownTimer(10000, 1000) {
                    override fun onFinish() {
                        // Ending the countdown runs the same stop handler as a user tap, so
                        // controls, camera and preview follow one route.
                        stopRecordButton.performClick()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        recordTimeTextView.text = String.format("%ds", millisUntilFinished / 1000)
                    }
                }
                recordCountDownTimer?.start()
            }

            cameraView.captureVideo(videoFile)
        }

        stopRecordButton.setOnClickListener {
            recordTimeTextView.visibility = View.GONE
            stopRecordButton.visibility = View.GONE
            photoButton.visibility = View.VISIBLE
            switchCameraButton.visibility = View.VISIBLE
            recordVideoButton.visibility = View.VISIBLE
            closeButton.visibility = View.VISIBLE

            // Null-safe because no timer is created when the duration override is on.
            recordCountDownTimer?.cancel()

            cameraView.stopVideo()

            startActivityForResult(VideoPreviewActivity.getIntent(this, videoFile?.absolutePath), PREVIEW)
        }
    }

    override fun onResume() {
        super.onResume()
        // Started here and stopped in onPause, so the camera runs only while the activity is in
        // the foreground.
        cameraView.start()
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // A timed recording left before its end must not stop the camera or open a preview later.
        recordCountDownTimer?.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result with SHOULD_DISMISS true closes the camera. A cancel or any other
        // result leaves it open for another capture.
        if (requestCode == PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("SHOULD_DISMISS", false)) {
                finish()
            }
        }
    }
}
