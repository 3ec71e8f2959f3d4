/*
 * Reports a captured file's outcome and which camera or gallery picker the user chose.
 */
package com.cyvotor.eventphotos.managers

import java.io.File

interface CameraManagerResponse {
    fun onResponse(success: Boolean, file: File?, isVideo: Boolean = false)
    fun onCameraImagePickerSelected()
    fun onGalleryImagePickerSelected()
    fun onGalleryVideoPickerSelected()
}
