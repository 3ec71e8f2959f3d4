/*
 * Lists the available event templates and returns the one the user picks. onCreate shows the
 * templates cached in EventManager, fetching them first with refreshTemplates when the cache is
 * empty. A selection arrives as a SELECT_TEMPLATE UIEvents message on the @Subscribe handler,
 * which puts the template in the result under TEMPLATE and finishes with RESULT_OK.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.EventTypeAdapter
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.interfaces.CompletionListener
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.EventTemplate
import kotlinx.android.synthetic.main.activity_event_type.*
import org.greenrobot.eventbus.Subscribe

class EventTypeActivity : BaseActivity() {
    companion object {
        /**
         * Result extra key the caller must use to read the chosen EventTemplate.
         */
        val TEMPLATE = "template"
    }

    override fun getClassName(): String {
        return EventTypeActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_type)
        setupToolbar()
        setupBackButton()
        recyclerView.setHasFixedSize(true)
        if (EventManager.getInstance().templates.isEmpty()) EventManager.getInstance().refreshTemplates(object : CompletionListener {
            // bindView runs whatever success reports, so a failed refresh still binds an adapter
            // over the current, possibly empty, template list.
            override fun onComplete(success: Boolean) {
                bindView()
            }
        })
        else bindView()
    }

    private fun bindView () {
        val adapter = EventTypeAdapter(this, EventManager.getInstance().templates)
        recyclerView.adapter = adapter
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // Home finishes without setting a result, so the caller receives RESULT_CANCELED and
            // no template.
            android.R.id.home -> {
                finish()

            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only while this instance is registered with the EventBus; other UIEvents types pass
     * through untouched.
     */
    @Subscribe
    fun onEvent(uievent: UIEvents) {
        if (uievent.event == UIEvents.Event.SELECT_TEMPLATE) {
            // A null payload leaves the screen open with no result set.
            val template = uievent.payLoad as EventTemplate?
            template ?.let {
                val intent = Intent()
                intent.putExtra(TEMPLATE, it)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }


}
