/*
 * Cancel callback for the deny prompt; it only hides progress.
 */
package com.cyvotor.eventphotos.fragments

class DenyAssetCancelled(private val click: DenyClickListener): () -> Unit {

    override operator fun invoke() {
        click.fragment.hideProgress()
    }
}
