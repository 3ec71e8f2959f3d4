/*
 * Shows one person's profile and the events owned by the signed-in user that this person belongs
 * to, and lets the owner remove the person from all of them. onCreate reads the "USER" extra,
 * loads events through getMyKithUserEvents and keeps only events owned by the current user in
 * userEvents. That list feeds the adapter and also serves as the work queue for removal.
 * deleteFromEventRecurse drains the queue one request at a time, then exitWithRefresh returns
 * RESULT_OK with "REFRESH" so the caller reloads. The cancel button instead returns
 * "should_close", so the caller closes as well.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.MyKithEventAdapter
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import kotlinx.android.synthetic.main.activity_my_kith_detail.*

class MyKithDetailActivity : BaseActivity() {

    // The person being shown, not the signed-in user; it is set from the extra and needed by the
    // removal chain.
    private var currentUser: EventUser? = null
    // This list serves both as the display list and as the removal queue, and removal empties it.
    private val userEvents = ArrayList<Event>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_kith_detail)
        setupToolbar()
        setupBackButton()
        title = null

        titleTextView.text = titleTextView.text.toString().toLowerCase()

        cancel_button.setOnClickListener {
            // The launching intent itself becomes the result data, carrying the flag the caller
            // checks.
            intent.putExtra("should_close", true)
            setResult(RESULT_OK, intent)
            finish()
        }

        val adapter = MyKithEventAdapter()
        adapter.onClickListener = { event ->
            startActivity(EventDetailViewActivity.getIntent(this, event))
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        val event = intent.getSerializableExtra("EVENT") as Event?
        val user = intent.getSerializableExtra("USER") as EventUser?
        user?.let { user ->
            currentUser = user

            userEvents.clear()

            // The avatar loads only when a URL is present; otherwise the image view keeps its
            // layout default.
            if (user!!.avatarURL != null) {
                Glide.with(this).load(user!!.avatarURL).into(avatarImageView)
            }
            userNameTextView.text = user!!.fullName

            EventManager.getInstance().getMyKithUserEvents(this, user, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
                override fun onResponse(responseOne: Boolean?, responseTwo: List<Event>?) {
                    if (responseOne == true) {

                        for (event in responseTwo!!) {

                            // Keeps only events the signed-in user owns. If the person is in A
                            // (owned by me) and B (owned by someone else), only A is listed and
                            // later removed.
                            if (event.ownerId == AccountManager.getInstance().currentUser!!.userId) {
                                userEvents.add(event)
                            }
                        }

                        adapter.updateList(userEvents)
                    }
                }

                override fun onFailure(errorMessage: String?) {

                }

            })

            removeUserFromStream.setOnClickListener {
                val dialog = AlertDialog.Builder(this).create()
                dialog.setMessage(getString(R.string.sure_remove_from_all_streams))
                // Confirming shows progress and starts the removal chain; the progress is hidden
                // in exitWithRefresh.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), { dialog, which ->
                    showLoading()
                    deleteFromEventRecurse()
                })

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), { dialog, which ->
                    dialog.dismiss()
                })
                dialog.show()
            }
        }
    }

    companion object {
        fun getIntent(context: Context?, event: Event?, user: EventUser?): Intent {
            val intent = Intent(context, MyKithDetailActivity::class.java)
            // Both values are stored as serializable extras and read back in onCreate under the
            // same keys.
            intent.putExtra("EVENT", event)
            intent.putExtra("USER", user)
            return intent
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
       when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returning true for every item consumes all menu selections.
        return true
    }

    // Removes the user from the events one at a time, then returns with a refresh request
    fun deleteFromEventRecurse() {
        // Each call pops the first event and recurses from the callback, so removals run one after
        // another. Failures also continue the chain, so one failed removal does not stop the rest.
        // With the queue [A, B]: remove A, then B, then exit.
        if (userEvents.isNotEmpty() && currentUser != null) {
            val event = userEvents.removeAt(0)
            EventManager.getInstance().removeUser(this, event, currentUser!!, object : CompletionListenerTwoResponse<Any?, Any?> {
                override fun onResponse(responseOne: Any?, responseTwo: Any?) {
                    deleteFromEventRecurse()
                }

                override fun onFailure(errorMessage: String?) {
                    deleteFromEventRecurse()
                }

            })
        } else {
            // Also reached at once when the queue is empty or no person is set, so confirming with
            // no events simply returns with a refresh.
            exitWithRefresh()
        }
    }

    private fun exitWithRefresh() {
        hideProgress()

        // The caller reacts to this flag by fetching events again and reloading its list.
        intent.putExtra("REFRESH", true)
        setResult(RESULT_OK, intent)
        finish()
    }
}
