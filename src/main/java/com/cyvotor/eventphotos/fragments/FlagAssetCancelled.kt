/*
 * Cancel callback for the flag prompt; it only hides progress.
 */
package com.cyvotor.eventphotos.fragments

class FlagAssetCancelled(private val click: FlagClickListener): () -> Unit {

    override operator fun invoke() {
        click.fragment.hideProgress()
    }
}
