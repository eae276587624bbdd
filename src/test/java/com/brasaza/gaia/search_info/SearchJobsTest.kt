/*
 * Tests the search journeys under a wide window configuration. `searchFromHome`, `tapFirstRow`,
 * `personDetail` and `vehicleDetail` chain home, then the search screen, then the result list,
 * then a profile, each following the activity the previous tap started. From there tests edit
 * through input dialogs or edit screens, then read `backend.search` customers and vehicles to
 * check what was saved or left as it was. Screens load after their requests, so checks poll with
 * `shows` and `waitUntil`, and `tab` idles the main looper until the profile pager has settled on
 * a page. Several tests first change the seed (operation logs, bound flags, editability, booking
 * VINs) so the screen has a state to show.
 */
package com.brasaza.gaia.search_info

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.appointment
import backend.search
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.search_info.activity.SearchInfoActivity
import com.brasaza.gaia.search_info.activity.SearchPersonActivity
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchPersonEditPhoneActivity
import com.brasaza.gaia.search_info.activity.SearchPersonRemarkListActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleEditMaintainInfoActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleEditVehicleInfoActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleNumberEditActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleRemarkListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Jobs 80 to 93: the home search box, customer and vehicle search, their profiles and the edits.
 * The window is as wide as [layOut] lays it out, so the profiles' tab pager keeps one page width while it scrolls.
 */
@Config(qualifiers = "w1080dp-h1920dp")
class SearchJobsTest : GaiaTest() {

    /**
     * Lays out on every pass so newly bound views are counted, and matches substrings because many
     * views join a label with its value.
     */
    private fun shows(a: Activity, text: String) = waitUntil("\"$text\" shown") {
        layOut(a); texts(a.window.decorView).any { it.contains(text) }
    }

    /** Home -> the toolbar's search box -> [text] typed -> the "搜索客户"/"搜索车辆" choice. */
    private fun searchFromHome(text: String, person: Boolean): Activity {
        val home = home()
        // The home search box is clicked, not typed into: it opens the search screen, whose own
        // box takes the text.
        home.findViewById<EditText>(R.id.toolbar_edt_search).performClick()
        val search = follow(SearchInfoActivity::class.java)
        search.findViewById<EditText>(R.id.toolbar_edt_search).setText(text)
        // The choice row quotes the typed text between Chinese quotation marks, so the label
        // tapped must be built the same way to match.
        tap(search, if (person) "搜索客户“$text”" else "搜索车辆“$text”")
        return search
    }

    /** Taps the first result of a search list, once a result showing [shown] is listed (the search box above it shows the same text). */
    private fun tapFirstRow(list: Activity, shown: String) {
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The wait proves that a row containing the text has been bound. The click always goes to
        // child 0, the first row laid out.
        waitUntil("results") { layOut(list); texts(rows).any { it.contains(shown) } }
        rows.getChildAt(0).performClick()
    }

    private fun personDetail(name: String = "张三"): SearchPersonDetailActivity {
        searchFromHome(name, person = true)
        tapFirstRow(follow(SearchPersonActivity::class.java), name)
        // The profile fills in after its request, so `also` waits until the name appears before
        // returning it.
        return follow(SearchPersonDetailActivity::class.java).also { shows(it, name) }
    }


    /**
     * A vehicle is searched by its plate or a VIN fragment, and its full VIN is what both the list
     * and the profile are awaited on.
     */
    private fun vehicleDetail(key: String = "京A12345", vin: String = "LSVAB1234567890A1"): SearchVehicleDetailActivity {
        searchFromHome(key, person = false)
        tapFirstRow(follow(SearchVehicleActivity::class.java), vin)
        return follow(SearchVehicleDetailActivity::class.java).also { shows(it, vin) }
    }

    /** Types [text] into the shown input dialog (name, mileage) and sends it. */
    private fun send(text: String) {
        // The input dialog is the one `dialog()` returns. Its text box and send button are found
        // inside it, so the screen behind is never touched.
        val d = dialog()
        d.findViewById<EditText>(R.id.et_input).setText(text)
        d.findViewById<View>(R.id.btn_send).performClick()
        waitUntil { true }
    }

    /** Taps the tab showing [text] and lets the pager scroll to its page. */
    private fun tab(a: Activity, text: String) {
        tap(a, text)
        // 60 frames of 16 ms give the pager about 960 ms of main-looper time to finish scrolling
        // to the tapped tab's page.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /**
     * `first` throws NoSuchElementException when no seeded entry matches, failing the test at the
     * lookup.
     */
    private fun vehicle(vin: String) = backend.search.vehicles.first { it.vin == vin }
    private fun customer(id: String) = backend.search.customers.first { it.customerOrgId == id }

    @Test
    fun searchBoxOffersBothSearchesAndKeepsHistory() {
        searchFromHome("张三", person = true)
        follow(SearchPersonActivity::class.java)
        // Opening the search screen again shows the earlier search in its history. Tapping that
        // entry reruns the customer search and lists the customer's phone.
        val again = open(SearchInfoActivity::class.java)
        shows(again, "张三")
        tap(again, "张三")
        val list = follow(SearchPersonActivity::class.java)
        shows(list, "13900000001")
    }

    @Test
    fun wrongInputIsRefusedBeforeSaving() {
        home()
        val detail = personDetail()
        tap(detail, "张三")
        val dialog = ShadowDialog.getLatestDialog()
        // The name dialog is sent with its box left empty, which is refused with a toast.
        dialog.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("姓名不能为空", lastToast())
        // The right icon of the contact-phone row opens the phone edit screen.
        detail.findViewById<View>(R.id.view_contact_phone).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchPersonEditPhoneActivity::class.java)
        // RecyclerView rows exist only after layout, so the screen is laid out before child 0 is
        // read.
        layOut(edit)
        edit.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
            .findViewById<EditText>(R.id.edit_search_input_phone).setText("12345")
        tap(edit, "保存")
        assertEquals("请输入正确的手机号码", lastToast())
        // Neither refusal reaches the backend: the customer keeps the single seeded phone.
        assertEquals(listOf("13900000001"), backend.search.customers.first { it.customerOrgId == "CO001" }.contacts)
    }

    /** A phone search lists the customers of the current store holding that number. */
    @Test
    fun customersByPhone() {
        searchFromHome("13900000002", person = true)
        val list = follow(SearchPersonActivity::class.java)
        shows(list, "李四")
        // Only customers holding the searched number are listed, so another seeded customer's name
        // is absent.
        assertFalse(texts(list.window.decorView).any { it.contains("张三") })
    }

    /** The profile lists the customer's vehicles; the coupon tab lists the coupons. */
    @Test
    fun customerProfileWithTabs() {
        val detail = personDetail()
        shows(detail, "LSVAB1234567890A2")
        // The coupon tab shows a page of its own in the pager, reached through `tab` so the scroll
        // has ended before the text is awaited.
        tab(detail, "优惠券")
        shows(detail, "保养抵扣券")
    }

    /** A new name sent from the name dialog is saved and shown. */
    @Test
    fun renameCustomer() {
        val detail = personDetail()
        tap(detail, "张三")
        send("张三丰")
        // The backend is polled first because the save is sent to the server; the profile is then
        // checked for the new name.
        waitUntil("renamed") { customer("CO001").name == "张三丰" }
        shows(detail, "张三丰")
    }

    /** A second contact phone added on the edit screen is saved. */
    @Test
    fun editContactPhones() {
        val detail = personDetail()
        detail.findViewById<View>(R.id.view_contact_phone).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchPersonEditPhoneActivity::class.java)
        // Adding creates a second empty row. After layout it is child 1, and that row takes the
        // new number.
        tap(edit, "添加")
        layOut(edit)
        edit.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(1)
            .findViewById<EditText>(R.id.edit_search_input_phone).setText("13600000001")
        tap(edit, "保存")
        waitUntil("saved") { lastToast() == "保存成功" }
        // Contacts keep their order: the seeded number first, then the one added.
        assertEquals(listOf("13900000001", "13600000001"), customer("CO001").contacts)
    }

    /** The profile's "操作记录" lists the customer's operation log. */
    @Test
    fun customerOperationLog() {
        // The entry is appended to the seed before the profile opens, so the log screen loads it.
        customer("CO001").oplog += mapOf("type" to "修改姓名", "name" to "store01", "time" to "2024-02-01T10:00:00+0800", "content" to "张三 → 张三丰")
        tap(personDetail(), "操作记录")
        val log = follow(SearchPersonRemarkListActivity::class.java)
        shows(log, "张三 → 张三丰")
    }

    /** Unbinding a vehicle on the profile's vehicle tab ends the binding and drops it from the list. */
    @Test
    fun unbindVehicle() {
        val detail = personDetail()
        shows(detail, "LSVAB1234567890A1")
        tap(detail, "解绑车辆")
        tapInDialog("确定")
        // Unbinding clears `bound` on the backend, and the vehicle tab reloads without that VIN
        // while the other vehicle remains.
        waitUntil("unbound") { !vehicle("LSVAB1234567890A1").bound }
        waitUntil("list reloaded") { layOut(detail); texts(detail.window.decorView).none { it.contains("LSVAB1234567890A1") } }
        shows(detail, "LSVAB1234567890A2")
        // From the vehicle's own profile: its basic tab shows it unbound.
        val profile = vehicleDetail("1234567890A2", "LSVAB1234567890A2")
        tap(profile, "解绑车辆")
        tapInDialog("确定")
        waitUntil("unbound") { !vehicle("LSVAB1234567890A2").bound }
        waitUntil("profile reloaded") { layOut(profile); viewWithText(profile.window.decorView, "解绑车辆") == null }
    }

    /** A VIN search lists the matching vehicle with its plate and owner. */
    @Test
    fun vehiclesByVin() {
        searchFromHome("1234567890A3", person = false)
        val list = follow(SearchVehicleActivity::class.java)
        shows(list, "京B34567")
        shows(list, "王五")
        // The VIN fragment matches one vehicle only, so another vehicle's plate is not listed.
        assertFalse(texts(list.window.decorView).any { it.contains("京A12345") })
    }

    /** The vehicle profile shows the owner on the basic tab and the vehicle's coupons on the coupon tab. */
    @Test
    fun vehicleProfileWithTabs() {
        val detail = vehicleDetail()
        shows(detail, "张三")
        tab(detail, "优惠券")
        shows(detail, "保养抵扣券")
        // The maintenance and repair tabs list only this vehicle's bookings of their project.
        backend.appointment.bookings.forEach { if (it.name in listOf("张三", "赵六")) it.vin = "LSVAB1234567890A1" }
        // Switches to the tab, then reads the pager page at that tab's index. The page must show
        // the own booking's name and none of the others.
        fun lists(title: String, page: Int, own: String, others: List<String>) {
            tab(detail, title)
            waitUntil("$title of the vehicle") { pageText(detail, page).let { t -> own in t && others.none { it in t } } }
        }
        lists("保养记录", 4, "张三", listOf("王五", "赵六"))
        lists("维修记录", 5, "赵六", listOf("李四", "张三"))
    }

    /** A mileage sent from the mileage dialog is saved and shown. */
    @Test
    fun updateMileage() {
        val detail = vehicleDetail()
        // The current-mileage row's right icon opens the mileage input dialog.
        detail.findViewById<View>(R.id.tv_current_mileage).findViewById<View>(R.id.img_right_icon).performClick()
        send("13000")
        // Mileage is stored as a Double, so the text "13000" is compared as 13000.0.
        waitUntil("mileage saved") { vehicle("LSVAB1234567890A1").mileage == 13000.0 }
        shows(detail, "13000")
    }

    /** A new plate number entered on the vehicle info form is saved. */
    @Test
    fun editVehicleInfo() {
        tap(vehicleDetail(), "修改车辆信息")
        val edit = follow(SearchVehicleEditVehicleInfoActivity::class.java)
        // The box holds only the part after the prefix, and the saved plate keeps the existing
        // prefix: "54321" is typed, and the plate becomes the seeded prefix followed by "54321".
        edit.findViewById<EditText>(R.id.plate_num).setText("54321")
        edit.findViewById<View>(R.id.btn_commit).performClick()
        waitUntil("saved") { lastToast() == "保存成功" }
        assertEquals("京A54321", vehicle("LSVAB1234567890A1").plateNumber)
    }

    /** A locked vehicle without a plate gets one, its prefix picked from the plate-prefix picker. */
    @Test
    fun changePlateWithPrefixPicker() {
        // The vehicle is made uneditable and plateless before the profile opens, so the plate row
        // leads to the plate-number edit screen with its prefix picker.
        vehicle("LSVAB1234567890A2").apply { canEdit = false; plateNumber = null }
        val detail = vehicleDetail("1234567890A2", "LSVAB1234567890A2")
        detail.findViewById<View>(R.id.view_plate_num).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchVehicleNumberEditActivity::class.java)
        edit.findViewById<View>(R.id.item_plant_province).performClick()
        tapInDialog("沪")
        // The picked prefix and the typed rest are joined into the stored plate, for example "沪"
        // plus "B88888" gives "沪B88888".
        edit.findViewById<EditText>(R.id.plate_num).setText("B88888")
        tap(edit, "保存")
        waitUntil("saved") { vehicle("LSVAB1234567890A2").plateNumber == "沪B88888" }
    }

    /** The maintenance remind status changed on the basic tab's edit screen is saved. */
    @Test
    fun editMaintenanceInfo() {
        val detail = vehicleDetail()
        tap(detail, "修改")
        val edit = follow(SearchVehicleEditMaintainInfoActivity::class.java)
        edit.findViewById<View>(R.id.item_maintain_remind_status).performClick()
        // The status picker is accepted without a different choice, and the stored status must
        // become the one expected below.
        tapInDialog("完成")
        edit.findViewById<View>(R.id.btn_commit).performClick()
        waitUntil("saved") { vehicle("LSVAB1234567890A1").maintenanceStatus == "永久忽略" }
    }

    /** The vehicle profile's "操作记录" lists the vehicle's operation log. */
    @Test
    fun vehicleOperationLog() {
        vehicle("LSVAB1234567890A1").oplog += mapOf("type" to "修改里程", "name" to "store01", "time" to "2024-02-01T10:00:00+0800", "content" to "12000.0 → 13000.0")
        tap(vehicleDetail(), "操作记录")
        val log = follow(SearchVehicleRemarkListActivity::class.java)
        shows(log, "12000.0 → 13000.0")
    }

    /** The vehicle edits refuse a zero mileage and a next maintenance mileage not above the current one; nothing is saved. */
    @Test
    fun vehicleEditsRefuseWrongInput() {
        val detail = vehicleDetail()
        detail.findViewById<View>(R.id.tv_current_mileage).findViewById<View>(R.id.img_right_icon).performClick()
        send("0")
        assertEquals("请输入正确的里程", lastToast())
        // The refused dialog stays open, so it is dismissed by hand before the next screen is
        // reached.
        dialog().dismiss()
        tap(detail, "修改")
        val edit = follow(SearchVehicleEditMaintainInfoActivity::class.java)
        // 12000 equals the seeded current mileage. Because the next maintenance mileage must be
        // strictly greater, this is refused.
        edit.findViewById<View>(R.id.item_next_maintain_mileage).findViewById<EditText>(R.id.et_content).setText("12000")
        edit.findViewById<View>(R.id.btn_commit).performClick()
        assertEquals("下次保养里程必须大于当前里程", lastToast())
        // Both refusals left the vehicle unchanged: the mileage is still 12000.0 and the remind
        // status is still the seeded one.
        assertEquals(12000.0, vehicle("LSVAB1234567890A1").mileage!!, 0.0)
        assertEquals("正常提醒", vehicle("LSVAB1234567890A1").maintenanceStatus)
    }

    /** A server refusal is shown: unbinding a vehicle that was unbound meanwhile tells so. */
    @Test
    fun unbindRefusedByServerIsShown() {
        val detail = personDetail()
        shows(detail, "LSVAB1234567890A1")
        // The vehicle is unbound on the backend after the list has shown it, so the server refuses
        // the request and its message appears as the toast.
        vehicle("LSVAB1234567890A1").bound = false
        tap(detail, "解绑车辆")
        tapInDialog("确定")
        waitUntil("refusal shown") { lastToast() == "车辆已解绑" }
    }
}
