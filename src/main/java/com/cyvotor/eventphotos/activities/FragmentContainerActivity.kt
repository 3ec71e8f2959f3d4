/*
 * Hosts a gallery fragment for one user of an event, normally opened through
 * newIntentForGalleryWithFilter. onCreate reads the event and user extras and shows the gallery
 * only when ForGallery is set and a user is present. Image taps arrive as bus events and open the
 * detail screen for a result. If the detail screen reports NEED_UPDATE, the event is refreshed and
 * the flag is passed on to this activity's own caller.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.fragments.GalleryFragment
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUser
import org.greenrobot.eventbus.Subscribe

class FragmentContainerActivity : BaseActivity() {
    override fun getClassName(): String =
        FragmentContainerActivity::class.java.simpleName

    /**
     * Set only in gallery mode; otherwise it stays null and the detail intent gets a null user id.
     */
    var eventUser: EventUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        setupToolbar()
        setupBackButton()

        // The nullable cast turns a missing EVENT extra into null. The value is also kept in the
        // activity's event property for the detail launch and refresh later.
        val event: Event? = intent.getSerializableExtra("EVENT") as Event?
        this.event = event
        if(intent.getBooleanExtra("ForGallery", false)) {
            eventUser = intent.getSerializableExtra("USER") as EventUser?
            eventUser?.let {
                val galleryFragment = GalleryFragment.newInstance(event ,it.userId)
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.fragmentContainer, galleryFragment)
                ft.commit()
                this.title = it.username
            }
        }
    }


    /**
     * Home finishes the activity but still falls through, so the return value always comes from
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onEvent(uievent: UIEvents){
        when(uievent.event){
            UIEvents.Event.START_IMAGE_DETAIL -> {
                // The request code must match the branch in onActivityResult.
                startActivityForResult(
                    ImageDetailActivity.getIntent(this, event, eventUser?.userId,
                        uievent.payLoad as EventAsset?, true)
                    , Constants.IMAGE_DETAIL_REQUESTCODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            Constants.IMAGE_DETAIL_REQUESTCODE -> {
                // A null result (for example, leaving detail with back) changes nothing here.
                data?.run {
                    val needUpdate = getBooleanExtra("NEED_UPDATE", false)
                    if(needUpdate){
                        // Refreshes the event, then forwards NEED_UPDATE so the screen that opened
                        // this one can update too.
                        EventManager.getInstance().refreshEvent(event)
                        val resultIntent = Intent()
                        resultIntent.putExtra("NEED_UPDATE", true)
                        setResult(RESULT_OK, resultIntent)
                    }
                }

            }
        }
    }

    companion object {
        /**
         * ForGallery=true is what makes onCreate build the gallery. Event and user travel as
         * Serializable extras, matching the getSerializableExtra reads.
         */
        fun newIntentForGalleryWithFilter(context: Context?, event: Event?, user: EventUser?): Intent {
            val intent = Intent(context, FragmentContainerActivity::class.java)
            intent.putExtra("EVENT", event)
            intent.putExtra("USER", user)
            intent.putExtra("ForGallery", true)
            return intent
        }
    }
}
