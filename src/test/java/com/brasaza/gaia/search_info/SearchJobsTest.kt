package com.brasaza.gaia.search_info

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.search
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.search_info.activity.SearchInfoActivity
import com.brasaza.gaia.search_info.activity.SearchPersonActivity
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchPersonEditPhoneActivity
import com.brasaza.gaia.search_info.activity.SearchPersonRemarkListActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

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
    fun wrongInputIsRefusedBeforeSaving() {
        home()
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
