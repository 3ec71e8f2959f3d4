/*
 * Cancel callback for the approve prompt; it only hides progress.
 */
package com.cyvotor.eventphotos.fragments

class ApproveAssetCancelled(private val click: ApproveClickListener): () -> Unit {

    override operator fun invoke() {
        click.fragment.hideProgress()
    }
}
