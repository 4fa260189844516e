/*
 * Robolectric tests drive TidLoginConfirmActivity through the library's processProviderLink entry
 * point and check what each button, back press and server failure leads to. Each test starts from
 * a fresh application with a signed-in session, and open passes that session's access token along
 * by default. open then builds the confirm screen from the intent the link produced. Outcomes are
 * checked in three places: the screen's own bindings and flags, the alerts recorded by
 * ShadowAlertDialog, and the transaction messages that TestHost reports at its polling path. The
 * app2app tests also follow the activity the screen starts next, including a token exchange with
 * the returned code.
 */
package com.skt.tid.view

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.skt.tid.TidAuthLib
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.freshApp
import com.skt.tid.support.signedIn
import com.skt.tid.tid.R
import com.skt.tid.view.webview.TidAuthWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConfirmScreenTest {
    private lateinit var app: Application
    /**
     * Access token of the session signed in before each test; open hands it to processProviderLink
     * unless a test passes another, such as null.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        // Runs before every test, so each test gets its own application and a newly signed-in
        // token.
        app = freshApp()
        token = signedIn(app).accessToken
    }

    /** The screen processProviderLink starts for [url]. */
    private fun open(url: String, accessToken: String? = token): TidLoginConfirmActivity {
        // Clearing the queue first makes nextStartedActivity below return the activity this
        // processProviderLink call started, not one left from an earlier open in the same test.
        shadowOf(app).clearNextStartedActivities()
        TidAuthLib.getInstance(app).processProviderLink(url, accessToken)
        val intent = shadowOf(app).nextStartedActivity
        // Fails at once if the link led anywhere but the confirm screen; setup() then takes the
        // activity through create, start and resume with that intent.
        assertEquals(TidLoginConfirmActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TidLoginConfirmActivity::class.java, intent).setup().get()
    }

    /**
     * Body of the polling response: in TestHost.call results, first is the HTTP status and second
     * is the body, as the token exchange below also shows.
     */
    private fun polled(): String = TestHost.call("GET", "/stub/polling").second

    @Test
    fun web2appConfirmIsSentAndTheCompletionShows() {
        val screen = open("https://tid.example/web2app?consumer_client_id=CONSUMER01&transaction_id=TX-OK")
        // awaitUntil polls until the confirm message is visible, so the text checks and the click
        // below run only after the screen has filled it in.
        awaitUntil { screen.binding.tvConfirmMessage.visibility == View.VISIBLE }
        assertTrue(screen.binding.tvConfirmMessage.text.toString().contains("테스트 채널"))
        assertTrue(screen.binding.tvConfirmMessage.text.toString().contains("tester"))
        screen.binding.tvConfirmButton.performClick()
        awaitUntil { screen.resultShown }
        assertEquals(screen.getString(R.string.confirm_result_description), screen.binding.tvConfirmDescription.text.toString())
        // contains matches one exact substring, so the transaction id, READY status and confirm
        // action must appear in this order and with this formatting.
        assertTrue(polled().contains("\"transaction_id\":\"TX-OK\",\"status\":\"READY\",\"action\":\"confirm\""))
    }

    @Test
    fun web2appCancelIsSentAndTheScreenCloses() {
        val screen = open("https://tid.example/web2app?consumer_client_id=CONSUMER01&transaction_id=TX-NO")
        awaitUntil { screen.binding.tvConfirmMessage.visibility == View.VISIBLE }
        // Cancel must finish the screen and report a cancel for TX-NO that carries the consumer
        // client id from the link.
        screen.binding.tvCancelButton.performClick()
        awaitUntil { screen.isFinishing }
        assertTrue(polled().contains("\"transaction_id\":\"TX-NO\",\"client_id\":\"CONSUMER01\",\"action\":\"cancel\""))

        // A second link under its own transaction id checks that a system back press sends the
        // same cancel as the button.
        val back = open("https://tid.example/web2app?consumer_client_id=CONSUMER01&transaction_id=TX-BACK")
        awaitUntil { back.binding.tvConfirmMessage.visibility == View.VISIBLE }
        back.onBackPressedDispatcher.onBackPressed()
        awaitUntil { back.isFinishing }
        assertTrue(polled().contains("\"transaction_id\":\"TX-BACK\",\"client_id\":\"CONSUMER01\",\"action\":\"cancel\""))
    }

    @Test
    fun aConfirmOrCancelTheServerNeverGetsShowsTheErrorInAnAlert() {
        val screen = shown(open("https://link.tid.example/web2app?consumer_client_id=CARMAKER77&transaction_id=TXN-D-DOWN"))
        val server = AuthRepository.apiUrl
        // Binds port 0 to get a free local port and releases it at once, so requests go to a port
        // with nothing listening; the finally block restores the old URL so later tests reach the
        // host again.
        AuthRepository.apiUrl = "https://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}"
        try {
            for (button in listOf(screen.binding.tvConfirmButton, screen.binding.tvCancelButton)) {
                // Reset on each pass, so getLatestAlertDialog returns the alert for this click and
                // not the one from the previous button.
                ShadowAlertDialog.reset()
                button.performClick()
                awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
                val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
                // The I/O failure is shown as the code's message followed by 1003 in parentheses;
                // the positive button then only closes the alert.
                assertEquals("${ErrorResponse.Code.HTTP_IO_EXCEPTION.message} (1003)", shadowOf(alert).message.toString())
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        } finally {
            AuthRepository.apiUrl = server
        }
        // Neither failed call may count as done: no result is shown, the screen stays open, and
        // the host never received TXN-D-DOWN.
        assertFalse(screen.resultShown)
        assertFalse(screen.isFinishing)
        assertFalse(polled().contains("TXN-D-DOWN"))
    }

    @Test
    fun anUnknownChannelShowsTheServerErrorInAnAlert() {
        val screen = open("https://tid.example/web2app?consumer_client_id=UNKNOWN55&transaction_id=T1")
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("등록되지 않은 채널입니다. (4040)", shadowOf(alert).message.toString())
        // no redirect action: the button only closes the alert
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs queued main-thread work so that the dismissal has taken effect before isShowing is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(alert.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutTokenTheLoginGuideShowsAndTheTransactionIsCancelled() {
        // With a null token the login guide title is set as soon as setup returns, and the test
        // then waits until the host has recorded TX-GUIDE.
        val screen = open("https://tid.example/web2app?consumer_client_id=CONSUMER01&transaction_id=TX-GUIDE", accessToken = null)
        assertEquals(screen.getString(R.string.tworld_login_guide_title), screen.binding.tvConfirmMessage.text.toString())
        awaitUntil { polled().contains("TX-GUIDE") }
    }

    /** A requester's link; the screen reads client_id from the outer query, so it follows the inner URL's first parameter. */
    private fun app2app(redirectUri: String) =
        "tid.provider://tidauth.aos/app2app?url=${TestHost.setUp()}/oidc/v20/provider?state=ST-77&client_id=CARMAKER77&redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}&nonce=N-9"

    /**
     * Returns the same screen after its confirm message is visible, so callers can click at once.
     */
    private fun shown(screen: TidLoginConfirmActivity) = screen.also { awaitUntil { it.binding.tvConfirmMessage.visibility == View.VISIBLE } }

    @Test
    fun app2appConfirmOpensTheLocationAndCancelAnswersTheRequester() {
        // Confirming with a custom-scheme redirect finishes the screen and starts that URI
        // directly, with the requester's state ST-77 in the query.
        val scheme = shown(open(app2app("consumer.app://callback")))
        assertTrue(scheme.binding.tvConfirmMessage.text.toString().contains("카메이커"))
        scheme.binding.tvConfirmButton.performClick()
        awaitUntil { scheme.isFinishing }
        val opened = shadowOf(app).nextStartedActivity.data!!
        assertEquals("consumer.app://callback", opened.toString().substringBefore("?"))
        assertEquals("ST-77", opened.getQueryParameter("state"))
        // the code is the requester's: it exchanges for tokens as CARMAKER77
        val exchange = TestHost.call("POST", "/oidc/v20/token", "grant_type=authorization_code&client_id=CARMAKER77&code=${opened.getQueryParameter("code")}", form = true)
        // The body is the failure message, 200 the expected value and the status the actual one,
        // so a failed exchange prints what the server answered.
        assertEquals(exchange.second, 200, exchange.first)

        // With an https redirect the screen starts the library's web view instead, loading the
        // callback URL with the code and passing the session token.
        val https = shown(open(app2app("https://consumer.example/callback")))
        https.binding.tvConfirmButton.performClick()
        var web: Intent? = null
        // Other activities may be started first, so each poll pops the next one, keeps it in web,
        // and stops once it is the web view.
        awaitUntil { shadowOf(app).nextStartedActivity?.also { web = it }?.component?.className == TidAuthWebViewActivity::class.java.name }
        assertTrue(web!!.getStringExtra("INTENT_LOAD_URL")!!.startsWith("https://consumer.example/callback?code="))
        assertEquals(token, web!!.getStringExtra("INTENT_TOKEN"))

        // Cancel answers the requester on its own scheme, with error 1501 in the query.
        val cancelled = shown(open(app2app("consumer.app://callback")))
        cancelled.binding.tvCancelButton.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("consumer.app://callback?error=1501"))
    }

    @Test
    fun app2appProviderErrorShowsAnAlertThatAnswersTheRequester() {
        // redirect_uri is empty here; confirming shows an alert, and its positive button still
        // answers the requester with error 4000.
        val screen = shown(open("tid.provider://tidauth.aos/app2app?url=${TestHost.setUp()}/oidc/v20/provider?state=S1&client_id=CONSUMER01&redirect_uri="))
        screen.binding.tvConfirmButton.performClick()
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("error=4000"))
    }
}
