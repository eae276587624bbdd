package com.brasaza.gaia.search_info

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.search
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.main.model.MenuModel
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
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import unnamed.GsonHelper
import unnamed.UserSession
import unnamed.WorkBenchMenuCache

/** Jobs 80 to 93: the home search box, customer and vehicle search, their profiles and the edits. */
class SearchJobsTest : GaiaTest() {

    private fun shows(a: Activity, text: String) = waitUntil("\"$text\" shown") {
        layOut(a); texts(a.window.decorView).any { it.contains(text) }
    }

    /** Home -> the toolbar's search box -> [text] typed -> the "搜索客户"/"搜索车辆" choice. */
    private fun searchFromHome(text: String, person: Boolean): Activity {
        val home = home()
        home.findViewById<EditText>(R.id.toolbar_edt_search).performClick()
        val search = follow(SearchInfoActivity::class.java)
        search.findViewById<EditText>(R.id.toolbar_edt_search).setText(text)
        tap(search, if (person) "搜索客户“$text”" else "搜索车辆“$text”")
        return search
    }

    /**
     * The workbench menu held for the user gets the customer/vehicle edit buttons (CustomerVehicle > CustomerManage /
     * VehicleManage), which the stand-in's menu tree does not send.
     */
    private fun grantEditButtons() {
        waitUntil("workbench menu cached") { WorkBenchMenuCache.getCachedMenu() != null }
        val menu = WorkBenchMenuCache.getCachedMenu()!!
        fun button(name: String) = MenuModel(id = name, name = name, type = "BUTTON", auth = true, visible = true)
        fun node(name: String, vararg kids: MenuModel) = MenuModel(id = name, name = name, type = "MENU", auth = true, visible = true,
            children = arrayListOf(*kids))
        menu.children = (menu.children ?: arrayListOf()).apply {
            add(node("CustomerVehicle", node("CustomerManage", button("CustomerEdit")), node("VehicleManage", button("VehicleEdit"))))
        }
        MMKV.mmkvWithID(UserSession.userId!!).putString("MMKV_KEY_OF_CACHE_WORK_BENCH_MENU", GsonHelper.toJson2(menu))
    }

    /** Taps the first result of a search list (the search box above it shows the same text). */
    private fun tapFirstRow(list: Activity) {
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("results") { layOut(list); rows.childCount > 0 }
        rows.getChildAt(0).performClick()
    }

    private fun personDetail(name: String = "张三"): SearchPersonDetailActivity {
        searchFromHome(name, person = true)
        tapFirstRow(follow(SearchPersonActivity::class.java))
        return follow(SearchPersonDetailActivity::class.java).also { shows(it, name) }
    }

    private fun vehicleDetail(key: String = "京A12345", vin: String = "LSVAB1234567890A1"): SearchVehicleDetailActivity {
        searchFromHome(key, person = false)
        tapFirstRow(follow(SearchVehicleActivity::class.java))
        return follow(SearchVehicleDetailActivity::class.java).also { shows(it, vin) }
    }

    @Test
    fun searchBoxOffersBothSearchesAndKeepsHistory() {
        searchFromHome("张三", person = true)
        follow(SearchPersonActivity::class.java)
        val again = open(SearchInfoActivity::class.java)
        shows(again, "张三")
        tap(again, "张三")
        val list = follow(SearchPersonActivity::class.java)
        shows(list, "13900000001")
    }

    @Test
    fun renamingACustomerIsSavedAndLogged() {
        val detail = personDetail()
        tap(detail, "张三")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_input).setText("张三丰")
        dialog.findViewById<View>(R.id.btn_send).performClick()
        waitUntil("renamed") { backend.search.customers.first { it.customerOrgId == "CO001" }.name == "张三丰" }
        shows(detail, "张三丰")
        tap(detail, "操作记录")
        val log = follow(SearchPersonRemarkListActivity::class.java)
        shows(log, "修改姓名")
    }

    @Test
    fun contactPhonesAreEditedFromTheProfile() {
        home(); grantEditButtons()
        val detail = personDetail("李四")
        detail.findViewById<View>(R.id.view_contact_phone).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchPersonEditPhoneActivity::class.java)
        layOut(edit)
        val rows = edit.findViewById<RecyclerView>(R.id.recycler_view)
        rows.getChildAt(1).findViewById<EditText>(R.id.edit_search_input_phone).setText("13600000002")
        tap(edit, "保存")
        waitUntil("saved") { backend.search.customers.first { it.customerOrgId == "CO002" }.contacts == listOf("13900000002", "13600000002") }
        assertEquals("保存成功", lastToast())
        assertTrue(edit.isFinishing)
    }

    @Test
    fun plateOfALockedVehicleIsEnteredOnItsOwnScreen() {
        backend.search.vehicles.first { it.vehicleId == "V003" }.apply { plateNumber = null; canEdit = false }
        home(); grantEditButtons()
        val detail = vehicleDetail("LSVAB1234567890A3", "LSVAB1234567890A3")
        detail.supportFragmentManager.findFragmentById(R.id.fragment_vehicle)!!.requireView()
            .findViewById<View>(R.id.view_plate_num).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchVehicleNumberEditActivity::class.java)
        edit.findViewById<TextView>(R.id.item_plant_province).text = "京"
        edit.findViewById<EditText>(R.id.plate_num).setText("D12345")
        tap(edit, "保存")
        waitUntil("saved") { backend.search.vehicles.first { it.vehicleId == "V003" }.plateNumber == "京D12345" }
    }

    @Test
    fun wrongInputIsRefusedBeforeSaving() {
        home(); grantEditButtons()
        val detail = personDetail()
        tap(detail, "张三")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("姓名不能为空", lastToast())
        detail.findViewById<View>(R.id.view_contact_phone).findViewById<View>(R.id.img_right_icon).performClick()
        val edit = follow(SearchPersonEditPhoneActivity::class.java)
        layOut(edit)
        edit.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
            .findViewById<EditText>(R.id.edit_search_input_phone).setText("12345")
        tap(edit, "保存")
        assertEquals("请输入正确的手机号码", lastToast())
        assertEquals(listOf("13900000001"), backend.search.customers.first { it.customerOrgId == "CO001" }.contacts)
    }
}
