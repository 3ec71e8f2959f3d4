/*
 * Shows an event's assets in a four-column grid and lets the user pick one as the event's primary
 * photo. getIntent packs the asset list and the event as extras, and onCreate builds the grid from
 * the list. The adapter's selection callback sets primaryPhotoId on the event and saves it with
 * EventManager.updateEvent. On success the updated event goes back to the caller as RESULT_OK data
 * under EVENT; on failure the error is shown and the screen stays open.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.EventImagePickerAdapter
import com.cyvotor.eventphotos.helpers.GridSpacingItemDecoration
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import kotlinx.android.synthetic.main.activity_event_image_picker.*

class EventImagePickerActivity : BaseActivity() {

    companion object {
        /**
         * The keys ASSETLIST and EVENT must match the reads in onCreate, and EVENT is also the key
         * the caller reads from the result.
         */
        fun getIntent(context: Context?, event: Event?, assetList: ArrayList<EventAsset>): Intent {
            val intent = Intent(context, EventImagePickerActivity::class.java)
            intent.putExtra("ASSETLIST", assetList)
            intent.putExtra("EVENT", event)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_image_picker)
        setupToolbar()
        setTitle(null)
        // Lowercases whatever text the layout gives the title view.
        titleTextView.text = titleTextView.text.toString().toLowerCase()

        recyclerView.addItemDecoration(GridSpacingItemDecoration(4, 2, false))
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.setHasFixedSize(true)

  cancel_button.setOnClickListener {
      finish()
  }

        // Without the ASSETLIST extra no adapter is set and the grid stays empty.
        val assetList = intent.getSerializableExtra("ASSETLIST")

        if (assetList != null) {
            recyclerView.adapter = EventImagePickerAdapter(assetList as ArrayList<EventAsset>) { selectedAsset ->
                val stream = intent.getSerializableExtra("EVENT") as? Event
                stream?.let {
                    // The event object read from the intent is changed in place, so the chosen
                    // assetId is the value updateEvent sends.
                    stream.primaryPhotoId= selectedAsset.assetId
                    showLoading()
                    EventManager.getInstance().updateEvent(
                        stream,
                        object: CompletionListenerTwoResponse<Boolean, Event?> {
                            override fun onResponse(
                                responseOne: Boolean?,
                                responseTwo: Event?
                            ) {
                                hideProgress()
                                // The changed event replaces the EVENT extra on the launching
                                // intent, which is then returned as result data, so the caller
                                // reads the new primaryPhotoId from it.
                                intent.putExtra("EVENT", stream)
                                this@EventImagePickerActivity.setResult(Activity.RESULT_OK, intent)
                                finish()
                            }

                            // The raw errorMessage is shown and the grid stays open, so the user
                            // can pick again.
                            override fun onFailure(errorMessage: String?) {
                                hideProgress()
                                Toast.makeText(
                                    this@EventImagePickerActivity,
                                    errorMessage,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        })
                } ?: Toast.makeText(this, "Stream must not be null", Toast.LENGTH_SHORT).show()
            }

        }
    }
}
