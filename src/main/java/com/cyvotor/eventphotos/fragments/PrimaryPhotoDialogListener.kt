package com.cyvotor.eventphotos.fragments

/**
 * The primary-photo choice made from the settings screen's cover button; PrimaryPhotoConfirmListener
 * reaches the fragment through it.
 */
internal class PrimaryPhotoDialogListener(val clickListener: AssetSelectionClickListener)
