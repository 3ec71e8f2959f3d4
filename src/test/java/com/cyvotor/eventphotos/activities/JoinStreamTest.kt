/*
 * Tests joining another user's stream by invite code, from CreateLandingActivity and from
 * CollectionTypeActivity's code dialog. Ann signs up and her stream's code for a role is read. Ben
 * then signs up and enters it, and the test checks the EVENT extra of the started screen, the
 * members map stored on Ann's stream and Ben's role in its settings collection. Empty and unknown
 * codes must leave the screen open with a toast or a dialog message. The helpers read Ann's
 * documents back from db, find the dialog's EditText and click dialog buttons.
 */
package com.cyvotor.eventphotos.activities

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.eventphotos.AppTest
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUser
import com.cyvotor.eventphotos.models.EventUserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 13: joining a stream by its invite code, from the create screen and the collection-type screen. */
class JoinStreamTest : AppTest() {

    /**
     * The member code joins Ben as Member. Once the landing screen finishes, the stream in the
     * EVENT extra and the stored one both list Ben, and the stored map holds exactly Ann and Ben.
     */
    @Test
    fun joinAStreamWithItsMemberCode() {
        val ann = signUp("Ann")
        val code = stream(ann).getCodeByRole(Enums.EventUserRole.Member)
        val ben = signUp("Ben")
        val landing = launch(CreateLandingActivity::class.java)
        landing.findViewById<EditText>(R.id.joinCodeEditText)!!.setText(code)
        landing.findViewById<View>(R.id.joinButton)!!.performClick()
        waitFor("the joined stream") { landing.isFinishing }

        val opened = shadowOf(landing).nextStartedActivity
        assertEquals(EventDetailViewActivity::class.java.name, opened.component!!.className)
        val joined = opened.getSerializableExtra("EVENT") as Event
        assertEquals(ann.rawId, joined.eventId)
        assertEquals(true, joined.members[ben.userId])
        assertEquals(mapOf(ann.userId to true, ben.userId to true), stream(ann).members)
        assertEquals(Enums.EventUserRole.Member.value, role(ann, ben))
    }

    /**
     * An empty field is answered with a toast, and NOSUCH, matching no stream, with a dialog; the
     * landing screen stays open either way. In the collection-type screen, accepting the code
     * dialog with nothing typed gives its own message.
     */
    @Test
    fun joinRefusesAnEmptyOrUnknownCode() {
        signUp("Ben")
        val landing = launch(CreateLandingActivity::class.java)
        landing.findViewById<View>(R.id.joinButton)!!.performClick()
        assertEquals(landing.getString(R.string.code_required), ShadowToast.getTextOfLatestToast())
        landing.findViewById<EditText>(R.id.joinCodeEditText)!!.setText("NOSUCH")
        landing.findViewById<View>(R.id.joinButton)!!.performClick()
        idle()
        assertEquals(landing.getString(R.string.no_event_with_code), message(ShadowDialog.getLatestDialog() as AlertDialog))
        assertFalse(landing.isFinishing)

        val types = launch(CollectionTypeActivity::class.java)
        types.findViewById<View>(R.id.joinByCodeButton)!!.performClick()
        click(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(types.getString(R.string.join_code_required), message(ShadowDialog.getLatestDialog() as AlertDialog))
        assertFalse(types.isFinishing)
    }

    /**
     * Each of the three containers starts an activity whose TYPE extra names its kind. The code
     * dialog then takes the Viewer code, typed in lower case, and joins Ben as Viewer.
     */
    @Test
    fun collectionTypeOpensEachKindAndJoinsByCode() {
        val ann = signUp("Ann")
        val code = stream(ann).getCodeByRole(Enums.EventUserRole.Viewer)
        val ben = signUp("Ben")
        val types = launch(CollectionTypeActivity::class.java)
        val kinds = listOf(R.id.groupContainer, R.id.eventContainer, R.id.locationContainer).map {
            types.findViewById<View>(it)!!.performClick()
            shadowOf(types).nextStartedActivity.getSerializableExtra("TYPE")
        }
        assertEquals(listOf(Enums.EventType.Group, Enums.EventType.Event, Enums.EventType.Location), kinds)

        types.findViewById<View>(R.id.joinByCodeButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(types.getString(R.string.enter_code), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The field upper-cases what is typed.
        editText(dialog.window!!.decorView)!!.setText(code.lowercase())
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        waitFor("the joined stream") { types.isFinishing }
        assertEquals(ann.rawId, (shadowOf(types).nextStartedActivity.getSerializableExtra("EVENT") as Event).eventId)
        assertEquals(true, stream(ann).members[ben.userId])
        assertEquals(Enums.EventUserRole.Viewer.value, role(ann, ben))
    }

    /**
     * Ann's stream has her rawId as its document id, so both helpers start from that.
     */
    private fun stream(owner: EventUser) = db.collection("events").document(owner.rawId).get().result.toObject(Event::class.java)!!

    private fun role(owner: EventUser, member: EventUser) = db.collection("events").document(owner.rawId).collection("settings")
        .document(member.userId!!).get().result.toObject(EventUserSettings::class.java)!!.role

    /**
     * Searches the view tree depth first and returns the first EditText found, or null; the
     * dialog's field is found by its type instead of an id.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /**
     * Idles after the click so the dialog's handler and any store work finish before the next
     * assert.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

}
