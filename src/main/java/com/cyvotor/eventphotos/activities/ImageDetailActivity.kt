/*
 * Shows an event's assets full-screen in a ViewPager, either opened at one chosen asset or run as
 * an auto-advancing slideshow. onCreate reads the extras written by the two getIntent builders and
 * fetches the current user's settings for the event. Only after those settings arrive does it
 * create the adapter. The adapter reports loaded assets through onAssetReady, which jumps once to
 * the chosen asset. The slideshow runs on slideHandler, with the page-change listener scheduling
 * each step, and a TOGGLE_BUTTONS event stops it and flips the toolbar and the page buttons.
 */
package com.cyvotor.eventphotos.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.AssetDetaiFirebaseUIlAdapter
import com.cyvotor.eventphotos.events.UIEvents
import com.cyvotor.eventphotos.fragments.ImagePageFragment
import com.cyvotor.eventphotos.interfaces.CompletionListenerTwoResponse
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventAsset
import com.cyvotor.eventphotos.models.EventUserSettings
import kotlinx.android.synthetic.main.activity_image_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImageDetailActivity : BaseActivity(),
        AssetDetaiFirebaseUIlAdapter.AssetDetaiFirebaseUIlAdapterListener,
        ImagePageFragment.Callback {
    /**
     * The page the slideshow counts from, set by onPageSelected and by onAssetReady.
     */
    private var currentIndex: Int = 0
    private var showButtons: Boolean = true
    private var fireAdapter: AssetDetaiFirebaseUIlAdapter? = null
    private var selectedAsset: EventAsset? = null
    /**
     * Set only in browse mode after the adapter exists, and cleared by the first onAssetReady, so
     * later asset updates do not jump back to the chosen asset.
     */
    private var shouldLoadSingImage: Boolean = false
    private var filterID: String? = null
    /**
     * Stays true unless the intent says otherwise, so the first getIntent builder yields no
     * slideshow menu.
     */
    private var disableSlideShow: Boolean = true
    private val slideHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)
        setupToolbar()
        setupBackButton()
        title = ""
        event = intent.getSerializableExtra("event") as Event
        event?.let { event ->
            isSlideShow = intent.getBooleanExtra("SLIDESHOW", false)
            filterID = intent.getStringExtra("FILTERID")
            selectedAsset = intent.getSerializableExtra("SELECTED_ASSET") as EventAsset?
            disableSlideShow = intent.getBooleanExtra("DISABLE_SLIDESHOW", true)
            // Rebuilds the menu now that disableSlideShow holds the intent's value.
            invalidateOptionsMenu()
            // The adapter and slideshow are set up only when this returns non-null settings. A
            // failure or null settings leaves the pager without an adapter.
            EventManager.instance.getUserSettingsById(event,
                    AccountManager.instance.currentUser?.userId,
                    object: CompletionListenerTwoResponse<Boolean?, EventUserSettings?> {
                        override fun onFailure(errorMessage: String) {
                        }

                        override fun onResponse(success: Boolean?, userSettings: EventUserSettings?) {
                            userSettings?.let {settings ->
                                fireAdapter = AssetDetaiFirebaseUIlAdapter(this@ImageDetailActivity,
                                        supportFragmentManager, this@ImageDetailActivity.event, settings,
                                        this@ImageDetailActivity, filterID, isSlideShow)
                                viewPager.adapter = fireAdapter
                                // A slideshow starts at once, while the jump to the chosen asset
                                // waits for the assets to load.
                                if (isSlideShow) {
                                    startSlideShow()
                                } else {
                                    shouldLoadSingImage = true
                                }
                            }
                        }
                    })
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the adapter's asset listener while the screen is not in front.
        fireAdapter?.assetsListener?.remove()
    }

    override fun onDestroy() {
        // A running slideshow stops with the screen.
        slideHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!disableSlideShow) {
            menuInflater.inflate(R.menu.menu_image_detail, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_slideshow_play -> {
                // Posted from the main thread, so this activity's own MAIN handler runs first.
                // startSlideShow then sets showButtons and isSlideShow again, overriding the
                // toggle.
                EventBus.getDefault().post(UIEvents(UIEvents.Event.TOGGLE_BUTTONS))
                startSlideShow()
            }
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startSlideShow() {
        showButtons = false
        isSlideShow = true
        supportActionBar?.hide()
        // Hides the per-page buttons, as the toolbar is hidden above.
        fireAdapter!!.setToggleButtons(false)
        // Every page change schedules the next advance, so the chain continues through this
        // listener. The runnable itself only moves the pager. A replay replaces the listener.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (isSlideShow) {
                    currentIndex = position
                    slideNext()
                }
            }
        })
        // No page change has happened yet, so the first step is scheduled here directly.
        slideNext()
    }

    private fun slideNext() {
        // One advance is pending at a time, so a replay or a swipe does not start a second chain.
        slideHandler.removeCallbacksAndMessages(null)
        slideHandler.postDelayed(object: Runnable {
            override fun run() {
                // A toggle may stop the slideshow while this step is still pending, so the step
                // then does nothing.
                if (!isSlideShow) return
                currentIndex += 1
                // Wrap back to the first page without animation after the last one
                val getNext = currentIndex < fireAdapter!!.count
                if (!getNext) {
                    currentIndex = 0
                }
                // With 5 pages and currentIndex 4, the index becomes 5, which is not below 5, so
                // the pager jumps to 0 without animation. That change fires onPageSelected, which
                // schedules the next step.
                viewPager.setCurrentItem(currentIndex, getNext)
            }
        }, SLIDESHOW_DELAY.toLong())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UIEvents) {
        when (event.event) {
            UIEvents.Event.TOGGLE_BUTTONS -> {
                // Any tap-toggle stops the slideshow, and the pending step then returns early.
                isSlideShow = false
                showButtons = !showButtons
                if (showButtons && supportActionBar != null) {
                    supportActionBar?.show()
                } else  if (supportActionBar != null) {
                    supportActionBar?.hide()
                }
                fireAdapter!!.setToggleButtons(showButtons)
            }
            // The screen closes whenever an asset's state changes.
            UIEvents.Event.ASSET_STATE_UPDATED -> finish()
        }
    }

    companion object {

        /**
         * Sets neither SELECTED_ASSET nor DISABLE_SLIDESHOW, so onCreate reads null and true:
         * there is no jump and no menu.
         */
        fun getIntent(context: Context, event: Event?,
                      filterID: String?, isSlideShow: Boolean): Intent {
            var intent = Intent(context, ImageDetailActivity::class.java)
            intent.putExtra("event", event)
            intent.putExtra("SLIDESHOW", isSlideShow)
            intent.putExtra("FILTERID", filterID)
            return intent
        }

        /**
         * Never sets SLIDESHOW, so this builder always opens in browse mode at the given asset.
         */
        fun getIntent(context: Context, event: Event?,
                      filterID: String?, asset: EventAsset?,
                      disableSlideShow: Boolean): Intent {
            var intent = Intent(context, ImageDetailActivity::class.java)
            intent.putExtra("event", event)
            intent.putExtra("SELECTED_ASSET", asset)
            intent.putExtra("FILTERID", filterID)
            intent.putExtra("DISABLE_SLIDESHOW", disableSlideShow)
            return intent
        }

        /**
         * Milliseconds between steps, as postDelayed expects.
         */
        private val SLIDESHOW_DELAY = 3000
    }

    override fun onAssetReady(assets: List<EventAsset>) {
        if (shouldLoadSingImage) {
            selectedAsset?.let {selectedAsset ->
                for ((index, asset) in assets.withIndex()) {
                    if (asset.assetId == selectedAsset.assetId) {
                        currentIndex = index
                        break
                    }
                }
                viewPager.setCurrentItem(currentIndex, false)
            }
            // Cleared even when no asset was chosen, so this runs only once per launch.
            selectedAsset = null
            shouldLoadSingImage = false
        }
    }

    override fun updateTitle(title: String) {
        // Fills the overlay text views with the title the pages pass up.
        imageInfoTextView.text = title
    }

    override fun updateSubTitle(subtitle: String) {
        imageCreatedTextView.text = subtitle
    }

    override fun getClassName(): String {
        return ImageDetailActivity::class.java.simpleName
    }
}
