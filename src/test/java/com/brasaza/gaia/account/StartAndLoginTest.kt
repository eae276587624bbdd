/*
 * Drives the start and login screens against the in-memory backend and checks which screen each
 * path ends on. Login tests go through loginScreen, which opens the welcome screen, switches to a
 * login tab, reads the captcha the backend issued for that tab and ticks the agreement.
 * fillPasswordForm then submits a name and password. Tests that change backend users or the saved
 * ticket do it before the first screen opens, because the start reads both.
 */
package com.brasaza.gaia.account

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3: the start with a saved ticket, and the two ways to log in, with the routing after login. */
class StartAndLoginTest : GaiaTest() {

    /**
     * A getter, so each read looks the user up again in backend.db instead of keeping one
     * instance.
     */
    private val store get() = backend.db.users["U001"]!!

    @Test
    fun savedTicketLogsInAutomatically() {
        startSignedIn(store)
        follow(MainActivity::class.java)
    }

    @Test
    fun refusedTicketReturnsToLogin() {
        // The backend never issued this string, so the start cannot sign in with it and goes to
        // login.
        MMKVTicket.save("not-a-ticket")
        open(WelcomeActivity::class.java)
        follow(LoginActivity::class.java)
    }

    @Test
    fun passwordLoginReachesHome() {
        val login = loginScreen(R.id.tv_login_account)
        fillPasswordForm(login, "store01", "Gaia2026")
        follow(MainActivity::class.java)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        val login = loginScreen(R.id.tv_login_account)
        fillPasswordForm(login, "store01", "wrong")
        waitUntil("error toast") { lastToast() == "用户名或密码错误" }
        // No screen was started after the refused login, and the login screen stays open.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse((login.context as LoginActivity).isFinishing)
    }

    @Test
    fun smsLoginOfANewUserAsksForAPassword() {
        val login = loginScreen(R.id.tv_login_phone)
        login.findViewById<EditText>(R.id.edit_phone).setText("13800000003")
        login.findViewById<TextView>(R.id.tv_get_code).performClick()
        // The backend keeps the code it sends per phone number, and the test types that code back
        // in.
        waitUntil("SMS code") { backend.db.smsCodes["13800000003"] != null }
        login.findViewById<EditText>(R.id.edit_code).setText(backend.db.smsCodes["13800000003"])
        login.findViewById<TextView>(R.id.btn_login).performClick()
        follow(SetNewPwdActivity::class.java)
    }

    @Test
    fun firstLoginWithoutAShopAsksForOne() {
        // With no last shop on the user, login routes to the shop picker instead of home.
        backend.db.users["U001"]!!.lastLoginOrgId = null
        val login = loginScreen(R.id.tv_login_account)
        fillPasswordForm(login, "store01", "Gaia2026")
        val pick = follow(SelectShopActivity::class.java)
        assertEquals(true, pick.intent.getBundleExtra("KEY_OF_PARA_BUNDLE")!!.getBoolean("KEY_OF_FIRST_SET_SHOP"))
    }

    /**
     * Without a ticket the start leads to the login screen; then the given tab is chosen, its captcha loaded and
     * the agreement ticked. Returns the shown tab's view, with the captcha's code typed in as the user reads it.
     */
    private fun loginScreen(tab: Int): View {
        open(WelcomeActivity::class.java)
        val login = follow(LoginActivity::class.java)
        login.findViewById<TextView>(tab).performClick()
        waitUntil { true }
        val page = login.supportFragmentManager.fragments.first { it.isVisible }
        // The page keeps the key it asked the backend for in a private field, so it is read by
        // reflection; backend.db.captchas holds each captcha's text under that key.
        val key = page.javaClass.getDeclaredField("captchaKey").apply { isAccessible = true }
        waitUntil("captcha") { backend.db.captchas.containsKey(key.get(page)) }
        val form = page.requireView()
        form.findViewById<CheckBox>(R.id.check_box_agree_protocol).isChecked = true
        form.findViewById<EditText>(R.id.edit_pic_code).setText(backend.db.captchas[key.get(page)])
        return form
    }

    private fun fillPasswordForm(form: View, name: String, password: String) {
        form.findViewById<EditText>(R.id.edit_phone).setText(name)
        // The account tab uses the code field for the password.
        form.findViewById<EditText>(R.id.edit_code).setText(password)
        form.findViewById<TextView>(R.id.btn_login).performClick()
    }

    private object MMKVTicket {
        /**
         * Writes under the same key that pushOpensOrders fills with a real ticket from
         * backend.db.login.
         */
        fun save(ticket: String) = com.tencent.mmkv.MMKV.defaultMMKV().putString("MMKV_KEY_OF_TICKET", ticket).commit()
    }
}
