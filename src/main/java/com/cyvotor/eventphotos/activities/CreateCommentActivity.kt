/*
 * Lets the user write a comment on one asset of an event and save it through EventManager. A
 * caller builds the launch Intent with getIntent, which stores the event and asset as extras, and
 * onCreate reads them back. The save button sends the text to addCommentToAsset, closing the
 * screen on success and showing a toast on failure. Cancel returns RESULT_OK with a CLOSE flag set
 * on the launching intent.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import kotlinx.android.synthetic.main.activity_create_comment.*

class CreateCommentActivity : BaseActivity() {

    companion object {
        /**
         * Extra keys shared by getIntent and onCreate; both sides must use the same strings or the
         * extras read back as null.
         */
        private const val EVENT = "event"
        private const val ASSET = "asset"

        fun getIntent(
            context: Context?,
            event: Event?,
            asset: EventAsset?
        ): Intent {
            val intent = Intent(context, CreateCommentActivity::class.java)
            intent.putExtra(EVENT, event)
            intent.putExtra(ASSET, asset)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_comment)

        setTitle(null)
        cancel_button.setOnClickListener {
            // The flag is added to the intent that started this activity and handed back as result
            // data, so cancel yields RESULT_OK with CLOSE=true while a successful save finishes
            // without setting any result.
            intent.putExtra("CLOSE", true)
            this.setResult(Activity.RESULT_OK, intent)
            finish()

        }

        // The as? casts give null when an extra is missing or of another type, and then tapping
        // save does nothing at all.
        val event = intent.getSerializableExtra(EVENT) as? Event
        val asset = intent.getSerializableExtra(ASSET) as? EventAsset

        saveButton.setOnClickListener {
            // Any non-empty text, including only spaces, is accepted; an empty field shows the
            // comment_empty toast instead.
            if (commentEditText.text.length > 0) {
                if (event != null) {
                    if (asset != null) {
                        showLoading()
                        EventManager.getInstance().addCommentToAsset(
                            event,
                            asset,
                            commentEditText.text.toString(),
                            object : CompletionListenerTwoResponse<Any?, Any?> {
                                override fun onResponse(
                                    responseOne: Any?,
                                    responseTwo: Any?
                                ) {
                                    hideProgress()
                                    finish()
                                }

                                // errorMessage is ignored: the user sees only the fixed
                                // comment_save_failed text and stays on the screen to try again.
                                override fun onFailure(errorMessage: String?) {
                                    hideProgress()
                                    Toast.makeText(
                                        this@CreateCommentActivity,
                                        R.string.comment_save_failed,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                            })
                    }

                }
            } else Toast.makeText(this, R.string.comment_empty, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getClassName(): String {
        // Returns the simple class name, "CreateCommentActivity".
        return CreateCommentActivity::class.java.simpleName
    }

}
