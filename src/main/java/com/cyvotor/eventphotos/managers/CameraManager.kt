/*
 * Routes photo and video acquisition for the app: a custom camera screen, the system video
 * recorder, a multi-image gallery picker, a video chooser and an event-stream picker, plus helpers
 * that write bitmaps and downloads to storage. Each entry point first checks runtime permissions.
 * If one is missing, it requests it under a private code, and onRequestPermissionsResult replays
 * the same entry point once it is granted. Activity results come back through onActivityResult and
 * are handed to the single stored CameraManagerResponse. Because response, mCurrentMediaPath and
 * hideVideoCache are shared object state, only one flow can be pending at a time, and the host
 * activity must forward both result callbacks here.
 */
package com.cyvotor.eventphotos.managers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.esafirm.imagepicker.features.ImagePicker
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.EventImagePickerActivity
import com.cyvotor.eventphotos.camera.CameraActivity
import com.cyvotor.eventphotos.helpers.VideoProcessorHelper
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.min

object CameraManager {

    /**
     * Public request codes that the host sees in onActivityResult. REQUEST_TAKE_PHOTO and
     * REQUEST_TAKE_VIDEO both read the file path remembered in mCurrentMediaPath.
     */
    const val PICK_IMAGE = 641
    const val PICK_VIDEO = 453
    const val REQUEST_TAKE_PHOTO = 782
    const val REQUEST_TAKE_VIDEO = 3411
    const val IMAGE_FROM_EVENT = 5123

    /**
     * Private codes used only for permission requests; onRequestPermissionsResult switches on them
     * to resume the interrupted flow. SAVE_TO_CACHE and WRITE_EXTERNAL_IMAGE are requested but not
     * matched there, so granting them does not repeat the save.
     */
    private const val REQUEST_CAMERA = 533
    private const val REQUEST_CAMERA_VIDEO = 923
    private const val WRITE_EXTERNAL_IMAGE = 274
    private const val WRITE_EXTERNAL_CAMERA = 365
    private const val WRITE_EXTERNAL_LIBRARY = 781
    private const val WRITE_EXTERNAL_VIDEO = 215
    private const val WRITE_EXTERNAL_LIBRARY_VIDEO = 771
    private const val SAVE_TO_CACHE = 541

    /**
     * Set by createMediaStorageFile before the capture intent starts and read back when its result
     * arrives, so it must not be overwritten in between.
     */
    private var mCurrentMediaPath: String? = null
    /**
     * The callback from the most recent entry point. Every entry point overwrites it, and every
     * result, whichever flow produced it, goes to whatever is stored last.
     */
    private var response: CameraManagerResponse? = null

    /**
     * Passed to EventImagePickerActivity when the user picks from the stream; it must be set by
     * the caller before the dialog is shown.
     */
    var event: Event? = null
    /**
     * Keeps the hideVideo flag across a permission round trip, so the replayed requestCamera call
     * opens the camera with the same setting.
     */
    private var hideVideoCache: Boolean = false

    /**
     * Opens CameraActivity with a plain startActivity once both CAMERA and WRITE_EXTERNAL_STORAGE
     * are granted. Camera is checked first, then storage, and each gap is requested under its own
     * code. A null activity does nothing, and the response is not stored.
     */
    fun requestCamera(activity: Activity?, hideVideo: Boolean, response: CameraManagerResponse?) {
        activity?.apply {

            // Stored before the permission checks so onRequestPermissionsResult can pass the same
            // callback back into the replayed call.
            CameraManager.response = response

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    this.startActivity(CameraActivity.getIntent(this, hideVideo))
                } else {
                    hideVideoCache = hideVideo

                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_CAMERA)
                }
            } else {
                hideVideoCache = hideVideo

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }
    }

    /**
     * Launches the system video recorder with its output directed to a temp file in the external
     * cache; the recording returns as REQUEST_TAKE_VIDEO. Missing permissions are requested under
     * REQUEST_CAMERA_VIDEO or WRITE_EXTERNAL_VIDEO and resumed after a grant.
     */
    fun requestCameraForVideo(activity: Activity?, response: CameraManagerResponse?) {
        activity?.apply {

            CameraManager.response = response

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

                    val user = AccountManager.getInstance().currentUser

                    // The duration limit applies unless a signed-in user has the override flag;
                    // with no signed-in user, the default limit is used.
                    if (user == null || !user.isOverrideVideoDuration) {
                        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Constants.kDefaultMaximumVideoDurationSeconds)
                    }

                    // If no app can handle the capture intent, nothing starts and no callback
                    // fires.
                    if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {

                        // Besides creating the file, this records its path in mCurrentMediaPath
                        // for onActivityResult.
                        val photoFile: File? = createMediaStorageFile(this, true)

                        photoFile?.apply {
                            // The authority is the package name plus ".fileprovider", and
                            // getUriForFile only accepts an authority that matches a declared
                            // provider.
                            val photoURI = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", this)
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            // Lets the recording app access the content URI it is asked to write.
                            takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            activity.startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO)
                        }
                    }
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_VIDEO)
                }
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_VIDEO)
            }
        }
    }

    /**
     * Opens the multi-select gallery picker capped at limit, with its camera tile hidden. Its
     * result is recognised later by ImagePicker.shouldHandle. The activity must be non-null,
     * because of the cast to Context.
     */
    fun pickImage(activity: Activity?, limit: Int, response: CameraManagerResponse?) {
        this.response = response

        if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            ImagePicker.create(activity)
                    .multi()
                    .limit(limit)
                    .showCamera(false)
                    .theme(R.style.pickerTheme)
                    .start()
        } else {
            // After a grant, onRequestPermissionsResult reopens the picker with
            // Constants.kDefaultMaximumImageSelectionCount, not the limit passed here.
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_EXTERNAL_LIBRARY)
        }
    }

    fun pickVideo(activity: Activity?, response: CameraManagerResponse?) {

        this.response = response

        if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            val getIntent = Intent(Intent.ACTION_GET_CONTENT)
            getIntent.type = "video/*"

            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickIntent.type = "video/*"

            val chooserIntent = Intent.createChooser(getIntent, activity.getString(R.string.select_video))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

            activity.startActivityForResult(chooserIntent, PICK_VIDEO)
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_EXTERNAL_LIBRARY_VIDEO)
        }
    }

    /**
     * With no asset list, the dialog has only the library, camera and cancel options.
     */
    fun showImageSelection(activity: Activity?, enforceStreamUploadLimit: Boolean, limit: Int, response: CameraManagerResponse?) {
        showImageSelectionWithAssets(activity, enforceStreamUploadLimit, limit, null, response)
    }

    /**
     * Builds a chooser dialog whose item positions map directly to the branches in onClick, so the
     * order of items and the branch indices must stay in step.
     */
    fun showImageSelectionWithAssets(activity: Activity?, enforceStreamUploadLimit: Boolean, limit: Int,
                                     eventAssetList: ArrayList<EventAsset>?, response: CameraManagerResponse?) {

        // Three-item layout: 0 opens the gallery, 1 opens the camera with video not hidden, and 2
        // closes the dialog.
        var onClick = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> pickImage(activity as FragmentActivity, limit, response)
                1 -> requestCamera(activity, false, response)
                2 -> dialog.dismiss()
            }
        }

        var items: Array<String?> = arrayOf(
                activity?.getString(R.string.select_library),
                activity?.getString(R.string.photo_from_camera),
                activity?.getString(R.string.cancel))

        // A non-empty asset list adds a stream option at index 2 and moves cancel to index 3.
        if (eventAssetList != null && eventAssetList.isNotEmpty()) {

            onClick = DialogInterface.OnClickListener { dialog, which ->

                when (which) {
                    0 -> {
                        // When the stream upload limit is enforced, the caller is only notified
                        // and decides what to open, instead of the picker opening here.
                        if (enforceStreamUploadLimit) {
                            response?.onGalleryImagePickerSelected()
                        } else {

                            pickImage(activity as FragmentActivity, limit, response)
                        }
                    }
                    1 -> {

                        if (enforceStreamUploadLimit) {

                            response?.onCameraImagePickerSelected()
                        } else {

                            requestCamera(activity, false, response)
                        }
                    }
                    // The event picker returns under IMAGE_FROM_EVENT. onActivityResult here has
                    // no branch for that code, so the host activity must handle it.
                    2 -> activity?.let {
                        it.startActivityForResult(
                                EventImagePickerActivity.getIntent(it, event, eventAssetList),
                                IMAGE_FROM_EVENT)
                    }
                    3 -> dialog.dismiss()
                }
            }

            // Four entries, in the same order as the indices in the second listener.
            items = arrayOf(
                    activity?.getString(R.string.select_library),
                    activity?.getString(R.string.photo_from_camera),
                    activity?.getString(R.string.select_from_stream),
                    activity?.getString(R.string.cancel))
        }


        // The activity must be non-null; the cast to Context fails otherwise.
        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle(R.string.choose)

        builder.setItems(items, onClick)
        builder.create().show()
    }

    /**
     * Acts only on RESULT_OK and dispatches on the request code. After that dispatch it separately
     * checks whether the gallery picker produced the result. Any cancelled or failed result is
     * ignored without a callback.
     */
    fun onActivityResult(context: Context?, requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_TAKE_PHOTO) { // FROM CAMERA IMAGE
                // Resizes the camera shot; addToLibrary true also asks the media scanner to index
                // the original file.
                resizeImageAndRespond(context, mCurrentMediaPath, true)
            } else if (requestCode == REQUEST_TAKE_VIDEO) {
                val user = AccountManager.getInstance().currentUser
                // Users with the duration override get the unclipped file. The return skips the
                // shortening step and the gallery check below.
                if (user != null && user.isOverrideVideoDuration) {
                    // send the raw video
                    val rawVideoTakenFile = File(mCurrentMediaPath)
                    response?.onResponse(true, rawVideoTakenFile, true)
                    return
                }

                // shortenVideo returns the clipped file's path, or null, which is reported to the
                // response as a failure.
                val clippedVideoPath = VideoProcessorHelper.shortenVideo(mCurrentMediaPath)

                if (clippedVideoPath != null) {

                    val clippedFile = File(clippedVideoPath)

                    response?.onResponse(true, clippedFile, true)
                } else {
                    response?.onResponse(false, null, true)
                }

            } else if (requestCode == PICK_IMAGE) {

            } else if (requestCode == PICK_VIDEO) {

                // Copies the chosen content into a cache file, then applies the same override and
                // clipping rules as a recorded video. A null URI, a failed copy or a failed clip
                // ends silently, with no failure callback.
                data?.apply {
                    val videoUri = this.data
                    val videoPath = getMediaPathFromInputStreamUri(context, videoUri)

                    videoPath?.apply {
                        val user = AccountManager.getInstance().currentUser
                        if (user != null && user.isOverrideVideoDuration) {
                            // send the raw video
                            val rawVideoTakenFile = File(videoPath)
                            response?.onResponse(true, rawVideoTakenFile, true)
                            // Being inside inline apply blocks, this returns from onActivityResult
                            // itself.
                            return
                        }

                        val clippedVideoPath = VideoProcessorHelper.shortenVideo(videoPath)

                        clippedVideoPath?.apply {
                            val clippedFile = File(clippedVideoPath)

                            response?.onResponse(true, clippedFile, true)
                        }
                    }
                }
            }

            // FROM GALLERY
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

                // Each selected image is resized and reported on its own, so the response receives
                // one call per image, none of them added to the library.
                val images = ImagePicker.getImages(data)
                images?.apply {
                    if (this.isNotEmpty()) {
                        for (image in this) {
                            resizeImageAndRespond(context, image.path, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets other code send an already processed video through the stored callback as a success.
     */
    fun respondVideo(clippedFile: File?) {
        response?.onResponse(true, clippedFile, true)
    }

    /**
     * Downsamples an image, re-encodes it as JPEG at quality 80 into a new timestamp-named file at
     * the external storage root, copies the EXIF orientation across and reports the new file. The
     * source file is left in place.
     */
    fun resizeImageAndRespond(context: Context?, photoPath: String?, addToLibrary: Boolean) {

        photoPath?.apply {

            val ei = ExifInterface(photoPath)
            val orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION)
            val bmOptions = BitmapFactory.Options()
            // The first decode reads only the dimensions, without allocating pixels.
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(this, bmOptions)
            val photoW = bmOptions.outWidth
            val photoH = bmOptions.outHeight
            // Integer division. For example, 4032x3024 gives min(3, 3) = 3, which the decoder
            // rounds down to a power of two, 2, producing 2016x1512. An image smaller than
            // 1024x768 gives 0, and the next line turns that into 1, meaning no downsampling.
            var scaleFactor = min(photoW / 1024, photoH / 768)
            scaleFactor = if (scaleFactor == 0) 1 else scaleFactor
            bmOptions.inJustDecodeBounds = false
            bmOptions.inSampleSize = scaleFactor
            bmOptions.inPurgeable = true
            // If the file cannot be decoded, the method returns without any callback.
            val bitmap = BitmapFactory.decodeFile(this, bmOptions) ?: return

            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val destination = File(Environment.getExternalStorageDirectory(),
                    System.currentTimeMillis().toString() + ".jpg")
            try {
                destination.createNewFile()
                val fo = FileOutputStream(destination)
                fo.write(baos.toByteArray())
                fo.close()

                // The bitmap re-encode writes no EXIF data, so the original orientation tag is
                // copied over to keep the photo's rotation.
                if (orientation != null) {
                    val finalEi = ExifInterface(destination.absolutePath)
                    finalEi.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)

                    finalEi.saveAttributes()
                }

                // isVideo is false here, so the receiver treats the file as an image.
                response?.onResponse(true, destination, false)

                val file = File(photoPath)

                // The scan broadcast is for the original path, not the resized copy.
                if (addToLibrary) {
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    val contentUri = Uri.fromFile(file)
                    intent.data = contentUri
                    context?.sendBroadcast(intent)
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                response?.onResponse(false, null, false)
            } catch (e: IOException) {
                e.printStackTrace()
                response?.onResponse(false, null, false)
            }
        }
    }

    /**
     * Resumes the flow interrupted by a permission request. Each branch looks only at the first
     * grant result. A denial does nothing and gives no callback, and the replay happens only if a
     * response is stored.
     */
    fun onRequestPermissionsResult(activity: Activity?, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        when (requestCode) {
            // The camera was granted but storage may still be missing, so storage is chained as a
            // second request, and its grant resumes through WRITE_EXTERNAL_VIDEO.
            REQUEST_CAMERA_VIDEO -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    response?.apply {
                        requestCameraForVideo(activity, this)
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_VIDEO)
                }
            }
            // Same chaining for the photo camera, with the hideVideo flag restored from
            // hideVideoCache.
            REQUEST_CAMERA -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    response?.apply {
                        requestCamera(activity, hideVideoCache, this)
                    }

                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_CAMERA)
                }
            }
            WRITE_EXTERNAL_CAMERA -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                response?.apply {
                    requestCamera(activity, hideVideoCache, this)
                }
            }
            WRITE_EXTERNAL_LIBRARY -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                response?.apply {
                    // The original limit is not kept, so the picker reopens with the app default.
                    pickImage(activity as FragmentActivity, Constants.kDefaultMaximumImageSelectionCount, this)
                }
            }
            WRITE_EXTERNAL_VIDEO -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                response?.apply {
                    requestCameraForVideo(activity, this)
                }
            }

            WRITE_EXTERNAL_LIBRARY_VIDEO -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                response?.apply {
                    pickVideo(activity, this)
                }
            }
        }
    }

    /**
     * Creates an empty file in the external cache for a capture intent to write into and remembers
     * its path. The name is "VIDEO" or "JPEG_" plus a second-resolution timestamp and "_", and
     * createTempFile appends random digits so that two calls in the same second still get
     * different files. A null context returns null and leaves the stored path unchanged.
     */
    fun createMediaStorageFile(context: Context?, isVideo: Boolean): File? {

        return context?.run {
            // Create an image file name
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

            val fileType = "JPEG_"
            val fileSuffix = ".jpg"

            if (isVideo) {
                val videoFileType = "VIDEO"
                val videoFileSuffix = ".mp4"

                val imageFileName = videoFileType + timeStamp + "_"
                val storageDir = context.externalCacheDir
                val file = File.createTempFile(
                        imageFileName,  /* prefix */
                        videoFileSuffix,  /* suffix */
                        storageDir      /* directory */
                )

                // Remember the path for onActivityResult
                mCurrentMediaPath = file.absolutePath
                // Returning from inside run exits createMediaStorageFile itself.
                return file
            } else {

                val imageFileName = fileType + timeStamp + "_"
                val storageDir = context.externalCacheDir
                val file = File.createTempFile(
                        imageFileName, /* prefix */
                        fileSuffix, /* suffix */
                        storageDir      /* directory */
                )

                // Remember the path for onActivityResult
                mCurrentMediaPath = file.absolutePath
                return file
            }
        }

    }

    /**
     * Turns a content URI into a local file path by copying the stream into the event cache. A URI
     * without an authority, a missing resolver or an IOException all yield null, and the stream is
     * closed in every case.
     */
    private fun getMediaPathFromInputStreamUri(context: Context?, uri: Uri?): String? {
        return uri?.run {
            if (this.authority != null) {
                var stream: InputStream? = null
                try {
                    val resolver = context?.contentResolver
                    stream = if (context != null && resolver != null) {
                        resolver.openInputStream(this)
                    } else {
                        null
                    }
                    val photoFile = createTemporalFileFrom(context, stream)

                    photoFile?.apply {
                        // The labelled return makes the copied file's path the value of run.
                        return@run this.path
                    }
                } catch (e: IOException) {
                    // Error while creating file
                } finally {
                    try {
                        stream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
            return@run null
        }

    }

    /**
     * Copies the whole stream in 8 KiB chunks until read returns -1. A null stream creates no file
     * and returns null.
     */
    @Throws(IOException::class)
    private fun createTemporalFileFrom(context: Context?, inputStream: InputStream?): File? {
        var targetFile: File? = null
        if (inputStream != null) {
            var read: Int
            val buffer = ByteArray(8 * 1024)
            targetFile = createTemporalFile(context)
            val outputStream = FileOutputStream(targetFile)
            read = 0
            while (true) {
                read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }
                outputStream.write(buffer, 0, read)
            }
            outputStream.flush()
            try {
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return targetFile
    }

    /**
     * The directory under the external cache, created on first use, that holds copied videos and
     * temporary images.
     */
    private fun cachePath(context: Context?): File {

        val directory = File(context?.externalCacheDir, "event_cache")

        if (!directory.exists()) {
            directory.mkdirs()
        }

        return directory
    }

    /**
     * The public Pictures/kith folder. mkdirs also returns false when the folder already exists,
     * so the log line appears on every call after the first.
     */
    private fun albumPath(): File {
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "kith")

        if (!directory.mkdirs()) {
            Log.e("ReactiveNetwork", "Directory not created")
        }

        return directory
    }

    /**
     * The name has only second resolution and no random part, so two copies made in the same
     * second share one file.
     */
    private fun createTemporalFile(context: Context?): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "tempFile-$timeStamp"
        return File(cachePath(context), fileName)
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 with a random UUID name into the public album.
     * Without storage permission, it requests it and returns null, so the caller has to call again
     * after the grant.
     */
    fun saveImageToKithAlbum(activity: Activity?, bitmap: Bitmap?): File? {

        if (bitmap == null) {
            return null
        }

        activity?.apply {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                val photoName = String.format("%s.jpg", UUID.randomUUID())

                val photoFile = File(albumPath(), photoName)

                val fileOutputStream = FileOutputStream(photoFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()

                return photoFile

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        SAVE_TO_CACHE)
            }
        }
        return null
    }

    /**
     * Queues a system download of the video into Pictures/kith under a random name. A true result
     * means only that the download was queued, not that it finished. A null URL, a null activity
     * or no download service reports false.
     */
    fun saveVideoToKithAlbum(activity: Activity?, videoUrl: String?, completionListener: CompletionListener?) {
        if (videoUrl == null) {
            completionListener?.onComplete(false)
            return
        }

        activity?.apply {

            // The safe cast leaves mgr null if the service is not a DownloadManager, and that case
            // falls through to the false callback.
            val mgr = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager

            if (mgr != null) {

                val downloadUri = Uri.parse(videoUrl)
                val request = DownloadManager.Request(downloadUri)

                request.setTitle("Downloading")
                        .setDescription("Downloading File")
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, String.format("kith/%s.mp4", UUID.randomUUID()))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                mgr.enqueue(request)

                completionListener?.onComplete(true)
                return
            }
        }

        completionListener?.onComplete(false)
    }

    /**
     * Writes the bitmap to the event cache as "<filename>.jpg", or "shareImage.jpg" when no name
     * is given, replacing any earlier file with that name. A plain Context without permission
     * cannot request it, so the method just returns null.
     */
    fun saveImageTemporary(context: Context?, filename: String?, bitmap: Bitmap?): File? {

        if (bitmap == null) {
            return null
        }

        context?.apply {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                val photoFile: File

                if (filename != null) {
                    photoFile = File(cachePath(this), "$filename.jpg")
                } else {
                    photoFile = File(cachePath(this), "shareImage.jpg")
                }

                // The old file is deleted first so a fresh file is written under the same name
                // rather than reusing the old one.
                if (photoFile.exists()) {
                    photoFile.delete()
                }

                val fileOutputStream = FileOutputStream(photoFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()

                return photoFile

            } else {
                if (this is Activity) {
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            WRITE_EXTERNAL_IMAGE)
                }
            }
        }
        return null
    }
}
