/*
 * Drives stream creation through the real screens: from the home screen to the landing and create
 * screens, through the stream-type list, and for a paid stream completed through the billing
 * manager. Each screen is launched from the intent the previous screen recorded, and results are
 * handed back with receiveResult. Stored streams are read from the events collection and compared
 * with what was picked. pickDate expects a time dialog to follow each date dialog. latestMessage
 * reads whichever AlertDialog showed last.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.DateTimeHelper
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.cyvotor.eventphotos.models.EventUserSettings
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Issue 13: creating a stream from the home screen, its type (template), and a paid stream. */
class CreateStreamTest : AppTest() {

    @Test
    fun createAStreamFromTheHomeScreen() {
        val ann = signUp("Ann")
        val main = launch<MainActivity>(Intent(app, MainActivity::class.java))
        main.click(R.id.createStreamButton)
        val landing = launch<CreateLandingActivity>(shadowOf(main).nextStartedActivity)
        landing.click(R.id.createNewButton)
        // Landing starts create for a result. The recorded request keeps the intent needed to send
        // create's result back later.
        val request = shadowOf(landing).nextStartedActivityForResult
        val create = launch<CreateEventActivity>(request.intent)

        create.type(R.id.eventNameEditText, "Summer Party")
        // The start is 1 July 2030 at 18:00 and the end 2 July at 23:00, 29 hours apart.
        pickDate(create, R.id.startDateEditText, 2030, Calendar.JULY, 1, 18)
        pickDate(create, R.id.endDateEditText, 2030, Calendar.JULY, 2, 23)
        create.click(R.id.eventLocationContainer)
        val where = shadowOf(create).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, where.intent.component!!.className)
        // The location screen's answer is an Address under the ADDRESS extra, and the create
        // screen joins its parts into one line.
        shadowOf(create).receiveResult(where.intent, Activity.RESULT_OK, Intent().putExtra("ADDRESS", townHall()))
        assertEquals("1, Main Street, Springfield, Oregon", create.text(R.id.locationTextView))
        assertEquals("Summer Party", create.text(R.id.previewTitleTextView))

        create.click(R.id.createEventButton)
        waitFor("the new stream") { create.isFinishing }
        // streams leaves out the personal stream, so single() checks that exactly one new stream
        // was made.
        val stored = streams(ann).single()
        val shown = shadowOf(create).nextStartedActivity
        assertEquals(EventDetailViewActivity::class.java.name, shown.component!!.className)
        assertEquals(stored.id, (shown.getSerializableExtra("EVENT") as Event).eventId)
        launch<EventDetailViewActivity>(shown)
        // Create's result, handed to the landing screen, must finish it.
        shadowOf(landing).receiveResult(request.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        assertTrue(landing.isFinishing)

        val stream = stored.toObject(Event::class.java)!!
        // Formatted in the default time zone, the stored start shows the picked 18:00 on 1 July.
        assertEquals("2030-07-01 18:00", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(stream.startDateTime)))
        assertEquals(DateTimeHelper.stringFromEventDate(stream.startDateTime), create.text(R.id.startDateEditText))
        // From 18:00 on 1 July to 23:00 on 2 July is 24 + 5 = 29 hours, so endDateTime =
        // startDateTime + 29 × 3,600,000 ms.
        assertEquals(stream.startDateTime + 29 * 3_600_000L, stream.endDateTime)
        assertEquals(Enums.EventType.Event.value, stream.type)
        assertEquals(GeoPoint(44.05, -123.02), stored.getGeoPoint("location"))
        assertEquals("1, Main Street, Springfield, Oregon", stream.address)
        assertEquals(ann.userId, stream.ownerId)
        assertEquals(mapOf(ann.userId to true), stream.members)
        // Three share codes with the values 1, 2 and 3; sorting makes the check independent of map
        // order.
        assertEquals(listOf(1, 2, 3), stream.shareCodes.values.sorted())
        assertEquals(ConfigManager.getInstance().maxUploadsPerFreeStream.toInt(), stream.maxUploads)
        assertTrue(listOf(stream.viewerLink, stream.memberLink, stream.adminLink).all { it != null })
        val settings = db.collection("events").document(stored.id).collection("settings").document(ann.userId!!).get().result
        assertEquals(Enums.EventUserRole.Admin.value, settings.toObject(EventUserSettings::class.java)!!.role)
    }

    @Test
    fun createRefusesNoNameAnEndBeforeTheStartAndOffline() {
        val ann = signUp("Ann")
        // getIntent opens the create screen directly for a Group stream, without going through the
        // landing screen.
        val create = launch<CreateEventActivity>(CreateEventActivity.getIntent(app, Enums.EventType.Group))
        create.click(R.id.createEventButton)
        assertEquals(create.getString(R.string.event_must_name), latestMessage())

        create.type(R.id.eventNameEditText, "Picnic")
        pickDate(create, R.id.startDateEditText, 2030, Calendar.MAY, 10, 12)
        val end = create.text(R.id.endDateEditText)
        // An end time of 09:00 on the same day is before the 12:00 start. It is refused with
        // end_date_error, and the end field keeps its earlier text.
        pickDate(create, R.id.endDateEditText, 2030, Calendar.MAY, 10, 9)
        assertEquals(create.getString(R.string.end_date_error), latestMessage())
        assertEquals(end, create.text(R.id.endDateEditText))

        // With isReachable false, create is refused with the offline-save message and no stream is
        // written.
        EventManager.instance.isReachable = false
        create.click(R.id.createEventButton)
        idle()
        assertEquals(create.getString(R.string.unreachable_error_on_save), latestMessage())
        assertEquals(0, streams(ann).size)
    }

    @Test
    fun aStreamTypeChosenFromTheListShowsOnTheCreateScreen() {
        signUp("Ann")
        val picture = File(app.filesDir, "garden.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        template("birthday", "Birthday", null)
        // The second template's imageUrl is a file URL to an 8x8 PNG, which the create screen is
        // expected to load as its picture.
        template("garden", "Garden party", "file://${picture.path}")
        val create = launch<CreateEventActivity>(CreateEventActivity.getIntent(app, Enums.EventType.Event))
        // The placeholder drawable is kept so that its replacement can be detected later by
        // reference.
        val placeholder = create.findViewById<ImageView>(R.id.eventTemplateImageView)!!.drawable

        // configureViews hides the type row; its field still opens the list.
        create.click(R.id.eventTypeEditText)
        val request = shadowOf(create).nextStartedActivityForResult
        val types = launch<EventTypeActivity>(request.intent)
        val list = types.findViewById<RecyclerView>(R.id.recyclerView)!!
        // A row is taken for each adapter position through its view holder. single() fails unless
        // exactly one row is titled Garden party.
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.titleTextView)!!.text == "Garden party" }
        row.performClick()
        idle()
        assertTrue(types.isFinishing)
        shadowOf(create).receiveResult(request.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        assertEquals("Garden party", create.text(R.id.eventTypeEditText))
        // !== compares identity, so any new drawable object passes.
        waitFor("the template's picture") { create.findViewById<ImageView>(R.id.eventTemplateImageView)!!.drawable !== placeholder }
    }

    @Test
    fun aPaidStreamNeedsAPurchaseAndIsTiedToIt() {
        val ann = signUp("Ann")
        val create = launch<CreateEventActivity>(CreateEventActivity.getIntent(app, Enums.EventType.Group))
        create.type(R.id.eventNameEditText, "Wedding")
        // The upgrade button marks the stream as paid, so create asks billing before saving
        // anything.
        create.click(R.id.upgradeButton)
        create.click(R.id.createEventButton)
        idle()
        // The store has no product details: billing answers unpaid and nothing is created.
        assertEquals(create.getString(R.string.purchase_error), latestMessage())
        assertEquals(0, streams(ann).size)
        assertEquals(0, purchases(ann).size)

        // A purchase in the store's JSON form, for the stream product with token-1. It is passed
        // to onPurchasesUpdated with an OK result, which lets the waiting create go on.
        val json = """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"com.cyvotor.eventphotos.stream",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"token-1"}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        BillingManager.getInstance(app).onPurchasesUpdated(ok, mutableListOf(Purchase(json, "signature")))
        waitFor("the paid stream") { create.isFinishing }
        val stream = streams(ann).single()
        val purchase = purchases(ann).single()
        val paid = stream.toObject(Event::class.java)!!
        val bought = purchase.toObject(EventUserPurchase::class.java)!!
        assertEquals("Wedding", paid.title)
        // The stream and the purchase point to each other: purchaseId is the purchase document id,
        // and redeemedEventId is the stream id.
        assertEquals(purchase.id, paid.purchaseId)
        assertEquals(ConfigManager.getInstance().maxUploadsPerPaidStream.toInt(), paid.maxUploads)
        assertEquals("com.cyvotor.eventphotos.stream", bought.productId)
        assertEquals("signature", bought.receipt)
        assertEquals(stream.id, bought.redeemedEventId)
    }

    private fun streams(user: EventUser) =
        db.collection("events").whereEqualTo("ownerId", user.userId).get().result.documents.filter { it.id != user.rawId }

    private fun purchases(user: EventUser): List<DocumentSnapshot> =
        db.collection("users").document(user.rawId).collection("purchases").get().result.documents

    private fun template(id: String, name: String, imageUrl: String?) {
        db.collection("templates").document(id).set(mapOf("name" to name, "imageUrl" to imageUrl, "description" to "A $name"))
        // Clears EventManager's cached templates so the type list does not keep showing an older
        // copy.
        EventManager.instance.templates.clear()
    }

    private fun townHall() = Address(Locale.US).apply {
        // The create screen shows these parts as "1, Main Street, Springfield, Oregon".
        subThoroughfare = "1"; thoroughfare = "Main Street"; locality = "Springfield"; adminArea = "Oregon"
        latitude = 44.05; longitude = -123.02
    }

    /** Taps a date field, sets the date in its picker and then the hour in the time picker that follows. */
    private fun pickDate(activity: Activity, field: Int, year: Int, month: Int, day: Int, hour: Int) {
        activity.click(field)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month, day)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the date dialog's answer open the time picker before it is fetched; minutes
        // are always set to 0.
        idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, 0)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun latestMessage(): String? {
        idle()
        // The cast requires the latest dialog to be an appcompat AlertDialog; a message with no
        // text gives null.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text?.toString()
    }

    /**
     * The !! in these helpers makes a wrong id fail the test at once.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

}
