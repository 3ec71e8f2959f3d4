/*
 * Shows the people who share the signed-in user's events as a list, and opens a detail screen for
 * the person tapped. Each time the screen resumes, loadData clears the list and walks the user's
 * events. It fetches each qualifying member once by id and appends them as the lookups return, so
 * rows appear in callback order. The detail screen reports back through onActivityResult. A
 * "should_close" flag ends this screen too, and a "REFRESH" flag triggers a fresh event fetch
 * followed by another loadData.
 */
package com.cyvotor.eventphotos.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.MemberAdapter
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import kotlinx.android.synthetic.main.activity_my_kith.*

class MyKithActivity : BaseActivity() {
    // Set in onCreate, which runs before onResume, so loadData can always use it.
    private lateinit var adapter: MemberAdapter

    // Request code that onActivityResult matches to recognise results coming from the detail
    // screen.
    val MyKithDetailRequest = 4567

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_kith)
        setupToolbar()
        title = null

        findViewById<ImageButton>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        adapter = MemberAdapter(this, true, null)
        // The first callback argument is ignored; only the tapped user is passed on, together with
        // the event, to build the detail intent.
        adapter.onClickCallback = { _, user ->
            startActivityForResult(MyKithDetailActivity.getIntent(this, event, user), MyKithDetailRequest)
        }

        recyclerView.adapter = adapter

        if (AccountManager.getInstance().currentUser == null) {

        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rebuilds the list whenever the screen becomes visible, including on
        // return from the detail screen.
        loadData()
    }

    // Collects the distinct members of the user's events, excluding the current user
    private fun loadData() {
        // userIdList records ids already requested, so a person in several events is fetched only
        // once; userList holds the users fetched so far.
        var userIdList =  ArrayList<String>()
        var userList = ArrayList<EventUser>()
        // Pushing the empty list first clears rows from any earlier load before the asynchronous
        // results arrive.
        adapter.updateData(userList)

        EventManager.getInstance().getUserEvents(this, true, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
            override fun onResponse(responseOne: Boolean?, responseTwo: List<Event>?) {
                responseTwo?.let {
                    for (event in it) {
                        // members maps user id to a flag, and only entries flagged true are
                        // fetched; with {a: true, b: false, me: true}, only a is requested.
                        val members  = event.members
                        for (member in members) {
                            // Requires a signed-in user; skipping their own id keeps them out of
                            // the list.
                            if (member.key == AccountManager.getInstance().currentUser!!.userId) {
                                continue
                            }

                            var userExists = false
                            if (userIdList.isNotEmpty() && userIdList.contains(member.key)) {
                                userExists = true
                            }

                            if (!userExists && member.value) {
                                // The id is recorded before the lookup returns, so a later event
                                // listing the same person does not start a second request.
                                userIdList.add(member.key)
                                AccountManager.getInstance().getUserByID(member.key, object : CompletionListenerTwoResponse<Boolean, EventUser?> {
                                    override fun onResponse(success: Boolean?, user: EventUser?) {
                                        if (success == true && user != null) {
                                            if (!userList.contains(user!!)) {
                                                userList.add(user)
                                                // The whole accumulated list is handed to the
                                                // adapter again after each arrival.
                                                adapter.updateData(userList)
                                            }
                                        }

                                    }

                                    // A failed lookup leaves that person out with no message
                                    // shown.
                                    override fun onFailure(errorMessage: String) {

                                    }

                                })
                            }

                        }
                    }
                }

            }

            override fun onFailure(errorMessage: String?) {

            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on OK results that carry data, and the close flag is checked before the
        // refresh flag.
        if (requestCode == MyKithDetailRequest && resultCode === RESULT_OK && data != null) {
            var shouldClose = data!!.getBooleanExtra("should_close", false)
            if (shouldClose) {
                finish()
            } else {
                var shouldRefresh = data!!.getBooleanExtra("REFRESH", false)
                if (shouldRefresh) {
                    showLoading()
                    // Events are fetched again first, and only when that finishes does loadData
                    // rebuild the list from them.
                    EventManager.getInstance().getUserEvents(this, false, object : CompletionListenerTwoResponse<Boolean, List<Event>?> {
                        override fun onResponse(responseOne: Boolean?, responseTwo: List<Event>?) {
                            hideProgress()
                            loadData()
                        }

                        override fun onFailure(errorMessage: String?) {
                            hideProgress()
                        }

                    })
                }
            }

        }
    }
}
