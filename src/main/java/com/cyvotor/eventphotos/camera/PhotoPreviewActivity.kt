/*
 * Shows a captured photo from the file path in the "BITMAP" extra in a zoomable PhotoView, and
 * lets the user discard it, accept it or open it in the image editor. The path field is the shared
 * state: an editor result replaces it, and the close and use buttons act on its current value.
 * Accepting hands the file to CameraManager and returns RESULT_OK with "SHOULD_DISMISS" set.
 */
package com.cyvotor.eventphotos.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.burhanrashid52.imageeditor.EditImageActivity
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.BaseActivity
import com.cyvotor.eventphotos.managers.CameraManager
import com.github.chrisbanes.photoview.PhotoView
import java.io.File

class PhotoPreviewActivity : BaseActivity() {

    override fun getClassName(): String {
        return PhotoPreviewActivity::class.java.simpleName
    }

    companion object {

        /**
         * A null path is stored as is, and onCreate then leaves the preview empty.
         */
        fun getIntent(context: Context, bitmapPath: String?): Intent {
            val intent = Intent(context, PhotoPreviewActivity::class.java)
            intent.putExtra("BITMAP", bitmapPath)
            return intent
        }
    }

    /**
     * Starts from the launch extra and is replaced by each path the editor returns, so the buttons
     * act on the latest image.
     */
    private var bitmapPath: String? = null
    private val PREVIEW = 0x1100
    private var EDITOR = 0x1E3F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        bitmapPath = intent?.getStringExtra("BITMAP")

        // The local copy lets Kotlin smart-cast the mutable field to non-null for the decode.
        val bitmapPath = bitmapPath
        if (bitmapPath != null) {
            val bitmap = BitmapFactory.decodeFile(bitmapPath)
            findViewById<PhotoView>(R.id.previewImageView).setImageDrawable(BitmapDrawable(resources, bitmap))
        }
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            // Deletes the current file and closes without calling setResult, so the caller gets
            // the default canceled result.
            this.bitmapPath?.let { File(it).delete() }
            finish()
        }
        findViewById<Button>(R.id.useButton).setOnClickListener {
            CameraManager.resizeImageAndRespond(this, this.bitmapPath, true)
            // The flag goes on this activity's own launch intent, which is then returned as the
            // result data; it is the same flag onActivityResult checks for.
            intent.putExtra("SHOULD_DISMISS", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<Button>(R.id.editButton).setOnClickListener {
            // The editor's answer comes back in onActivityResult under the EDITOR code.
            startActivityForResult(EditImageActivity.getIntent(this, this.bitmapPath), EDITOR)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A dismiss result is passed on unchanged, and this screen closes too.
        if (requestCode == PREVIEW && resultCode == Activity.RESULT_OK && data != null &&
                data.getBooleanExtra("SHOULD_DISMISS", false)) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        if (requestCode == EDITOR && resultCode == Activity.RESULT_OK && data != null) {
            // A successful edit returns a new path, which replaces the field and is decoded into
            // the view, so use and close then act on the edited file.
            bitmapPath = data.getStringExtra("BITMAP")
            bitmapPath?.let {
                val bitmap = BitmapFactory.decodeFile(it)
                findViewById<PhotoView>(R.id.previewImageView).setImageDrawable(
                    BitmapDrawable(resources, bitmap))
            }
        }
    }
}
