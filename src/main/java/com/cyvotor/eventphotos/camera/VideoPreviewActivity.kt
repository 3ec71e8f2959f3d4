/*
 * Plays a recorded video from the "VIDEO_PATH" extra in a loop and lets the user discard or accept
 * it. The File built in onCreate is the shared state: close deletes it, and use passes it to
 * CameraManager and returns RESULT_OK with "SHOULD_DISMISS" set on the launch intent.
 */
package com.cyvotor.eventphotos.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.managers.CameraManager
import java.io.File

class VideoPreviewActivity : AppCompatActivity() {

    companion object {

        fun getIntent(context: Context, videoFilePath: String?): Intent {
            val intent = Intent(context, VideoPreviewActivity::class.java)
            intent.putExtra("VIDEO_PATH", videoFilePath)
            return intent
        }
    }

    /**
     * Stays null when no path was passed, so delete is skipped and respondVideo receives null.
     */
    private var videoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_preview)
        val videoPath = intent.getStringExtra("VIDEO_PATH")

        if (videoPath != null) {
            videoFile = File(videoPath)
            findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(videoPath))
            // Playback starts once the media is prepared, and restarting on completion keeps the
            // clip looping.
            findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                it.start()
            }
            findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
                it.start()
            }
        }
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            videoFile?.delete()
            finish()
        }
        findViewById<Button>(R.id.useButton).setOnClickListener {
            CameraManager.respondVideo(videoFile)
            // The launch intent itself, carrying the flag, goes back as the result data.
            intent.putExtra("SHOULD_DISMISS", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
