/*
 * Cancel callback for the delete prompt; it only hides progress.
 */
package com.cyvotor.eventphotos.fragments

class DeleteAssetCancelled(private val click: DeleteClickListener): () -> Unit {

    override operator fun invoke() {
        click.fragment.hideProgress()
    }
}
