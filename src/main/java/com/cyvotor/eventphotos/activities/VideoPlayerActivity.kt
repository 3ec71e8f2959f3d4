/*
 * Plays one event video full screen. The asset arrives as a Serializable extra built by newIntent,
 * and only assets whose type equals the Video value get a player. The player is created in
 * onCreate and fed a progressive source built from the asset URL. It is stopped and released by
 * the close button and again in onDestroy.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.models.EventAsset
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : BaseActivity() {
    // Null when the asset is missing or not a video, so every use goes through a safe call.
    private var player: SimpleExoPlayer? = null
    private var asset: EventAsset? = null

    companion object {
        /**
         * Both arguments may be null; a null asset means onCreate builds no player.
         */
        fun newIntent(context: Context?, asset: EventAsset?): Intent {
            return Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra("EVENT_ASSET", asset as Serializable?)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_video_player)
        // The safe cast yields null for a missing extra or for an object of another type.
        asset = intent.getSerializableExtra("EVENT_ASSET") as? EventAsset

        closeImageButton.setOnClickListener {
            player?.stop()
            player?.release()
            finish()
        }
        // Hidden at start; the controller visibility listener below shows it together with the
        // playback controls.
        closeImageButton.visibility = View.GONE

        asset?.run {
            if (type == Enums.EventAssetType.Video.value) {
                player = SimpleExoPlayer.Builder(
                    this@VideoPlayerActivity,
                    DefaultRenderersFactory(this@VideoPlayerActivity))
                    .setTrackSelector(DefaultTrackSelector(this@VideoPlayerActivity)).setLoadControl(DefaultLoadControl()).build()
                player?.run {
                    playerView.player = this
                    // Playback starts by itself once the source below is prepared.
                    playWhenReady = true
                    val downloadUri = Uri.parse(asset!!.url)

                    // Both flags reset position and state, so playback begins at the start of this
                    // source.
                    prepare(buildMediaSource(downloadUri), true, true)

                    playerView.setControllerVisibilityListener {
                        // The listener receives a View visibility constant and applies it
                        // directly, so the close button appears and hides with the controls.
                        closeImageButton.visibility = it
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        player?.run {
            stop()
            release()
        }
        super.onDestroy()
    }

    // Wraps the URI in a progressive source that reads it as a single stream through a default
    // data source. The user agent is built from this context and the given name.
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(
            DefaultDataSourceFactory(this, Util.getUserAgent(this, "kith")))
            .createMediaSource(MediaItem.fromUri(uri))
    }

}
