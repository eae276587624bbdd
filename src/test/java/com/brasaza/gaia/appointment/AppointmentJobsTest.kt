/*
 * Runs the booking-order flows against the in-memory backend: lists, push, accept, arrival,
 * appeal, creation, search, remarks, state changes and input rules. Each test opens a screen,
 * either directly through detail or from the home workbench, and drives it by taps and typed text.
 * It then asserts on backend.appointment.bookings, which the screens change through the backend.
 * Screens that return a result (time picker, calendar, vehicle list) are handed back to their
 * caller by hand with receiveResult. settle, which idles the main looper and lays the window out,
 * runs before views are read in shows, pickSlot and tapDay.
 */
package com.brasaza.gaia.appointment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.appointment
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.appointment.activity.AcceptReservationActivity
import com.brasaza.gaia.appointment.activity.AddAppointmentActivity
import com.brasaza.gaia.appointment.activity.AppealActivity
import com.brasaza.gaia.appointment.activity.AppealResultActivity
import com.brasaza.gaia.appointment.activity.AppointSuccessActivity
import com.brasaza.gaia.appointment.activity.AppointTimeActivity
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.appointment.activity.AppointmentListActivity
import com.brasaza.gaia.appointment.activity.AppointmentSearchActivity
import com.brasaza.gaia.appointment.activity.AppointmentTodoActivity
import com.brasaza.gaia.appointment.activity.CalendarListActivity
import com.brasaza.gaia.appointment.activity.ChangeAppointTimeActivity
import com.brasaza.gaia.appointment.activity.ConfirmArriveActivity
import com.brasaza.gaia.appointment.activity.InputArriveInfoActivity
import com.brasaza.gaia.appointment.activity.NotArriveOrderListActivity
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.activity.ScheduleActivity
import com.brasaza.gaia.appointment.activity.VehicleListByPhoneActivity
import com.brasaza.gaia.appointment.fragment.AppointmentListFragment
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.pickPhoto
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** Jobs 23 to 37 and 119: booking orders, from the workbench through the detail's actions. */
class AppointmentJobsTest : GaiaTest() {

    /**
     * Throws if no booking has the id. Each call reads the current list, so it sees changes the
     * screens made.
     */
    private fun booking(id: Int) = backend.appointment.bookings.first { it.id == id }

    /** Lets animations and pager scrolls finish, then lays the screen out. */
    private fun settle(a: Activity) {
        // 300 ms of main-looper time lets posted and delayed work run before layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        layOut(a)
    }

    private fun shows(a: Activity, text: String): Boolean { settle(a); return text in texts(a.window.decorView) }

    /** Signed in, the detail of booking [id] as a list item opens it, loaded. */
    private fun detail(id: Int): AppointmentDetailActivity {
        home()
        // The id travels inside a bundle under KEY_OF_PARA_BUNDLE, as a list item sends it.
        val intent = Intent(app, AppointmentDetailActivity::class.java)
            .putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply { putInt("KEY_OF_INTENT_ID", id) })
        val d = open(AppointmentDetailActivity::class.java, intent)
        // The booking's name on screen marks the detail as loaded.
        waitUntil("detail of $id") { shows(d, booking(id).name) }
        return d
    }

    /** In the time screen [caller] opened ([time]), picks [slot] of the shown day and hands it back to [caller]. */
    private fun pickSlot(caller: Activity, slot: String, time: Activity = follow(AppointTimeActivity::class.java)) {
        // The day pages beside the shown one are laid out too: the slot is looked for in the shown day's page.
        var row: View? = null
        // By default time is the time screen that caller just started, so caller must have opened
        // it right before; acceptWithCalendarDay passes the screen it already followed. row is set
        // inside the condition and kept once found.
        waitUntil("time slots") {
            settle(time)
            row = pageView(time, time.findViewById<ViewPager2>(R.id.view_pager).currentItem)?.let { viewWithText(it, slot) }; row != null
        }
        // The slot text sits inside the clickable row, so the search climbs parents until a view
        // takes clicks.
        while (!row!!.isClickable) row = row!!.parent as View
        row!!.performClick()
        tap(time, "确定")
        // receiveResult passes the time screen's result code and intent to caller's
        // onActivityResult, which is where the picked slot arrives.
        shadowOf(caller).receiveResult(time.intent, shadowOf(time).resultCode, shadowOf(time).resultIntent)
        waitUntil { true }
    }

    /**
     * Keeps the five characters after T, e.g. "…T14:00:00" gives "14:00".
     */
    private fun hourOf(iso: String) = iso.substringAfter('T').take(5)

    /** The list page of [state] in the list screen (every tab's page stays attached). */
    private fun page(list: AppointmentListActivity, state: Int) = list.supportFragmentManager.fragments
        .filterIsInstance<AppointmentListFragment>().firstOrNull { it.arguments?.getInt("KEY_OF_STATE") == state }

    /** Taps [day] in the calendar list, in the month item that shows its month. */
    private fun tapDay(screen: Activity, day: Calendar) {
        settle(screen)
        // The title as the month item shows it: MONTH counts from 0, so March (2) prints as 3月.
        val title = "${day[Calendar.YEAR]}年${day[Calendar.MONTH] + 1}月"
        // The title's parent is the month item, which also holds the calendar view.
        val item = viewWithText(screen.window.decorView, title)!!.parent as View
        val month = item.findViewById<ViewGroup>(R.id.calendarView).getChildAt(0)
        // Drawn once into a throwaway bitmap so the month's drawing pass runs before the touch is
        // sent.
        month.draw(Canvas(Bitmap.createBitmap(month.width, month.height, Bitmap.Config.ARGB_8888)))
        val first = (day.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Cells count from Sunday. If the first falls on a Wednesday (DAY_OF_WEEK 4), day 10 gives
        // 3 + 9 = 12, which is column 12 % 7 = 5 and row 12 / 7 = 1.
        val index = first[Calendar.DAY_OF_WEEK] - 1 + day[Calendar.DAY_OF_MONTH] - 1
        // The month shows whole weeks: the cell height is the view's height over its rows.
        val cell = month.height.toFloat() / ((first[Calendar.DAY_OF_WEEK] - 1 + day.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7)
        // For that Wednesday start in a 31-day month, the row count is (3 + 31 + 6) / 7 = 5. x is
        // the column centre: column 5 of a 700-pixel month gives 5 * 100 + 50 = 550.
        val x = (index % 7) * (month.width / 7) + month.width / 14f
        // Only an ACTION_UP is sent, at the cell centre; for row 1 that is 1.5 cell heights down.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, (index / 7) * cell + cell / 2, 0))
    }

    /** Each status tab of the booking orders shows the orders of that status only. */
    @Test
    fun ordersByStatus() {
        tap(home(), "预约单")
        val list = follow(AppointmentListActivity::class.java)
        val pager = list.findViewById<ViewPager2>(R.id.view_pager)
        // Each entry holds the tab title, the KEY_OF_STATE of its page and the customers it must
        // list. The pager index is the position in this list, so 已到店 is index 2 but state 3.
        val tabs = listOf(Triple("待处理", 0, listOf("张三", "李四")), Triple("已受理", 1, listOf("王五")), Triple("已到店", 3, listOf("赵六")))
        tabs.forEachIndexed { i, (tab, state, shown) ->
            tap(list, tab)
            // Robolectric leaves the tab's smooth page scroll unfinished; the page is put where the scroll ends.
            pager.setCurrentItem(i, false)
            waitUntil("orders of $tab") {
                settle(list)
                val t = page(list, state)?.let { texts(it.requireView()) }.orEmpty()
                // Passes once every expected name is on the page and no name expected on another
                // tab is.
                shown.all { it in t } && tabs.flatMap { it.third }.filter { it !in shown }.none { it in t }
            }
        }
    }

    /** Booking orders from a push: a tapped MAINTENANCE notification opens the booking orders over the home screen. */
    @Test
    fun pushOpensOrders() {
        val user = backend.db.users["U001"]!!
        // A ticket issued by the backend's login is saved under the ticket key, so the start signs
        // in without the login screen.
        MMKV.defaultMMKV().putString("MMKV_KEY_OF_TICKET", backend.db.login(user)).commit()
        // The payload names type MAINTENANCE, store 1001 and this user.
        val json = """{"msg_id":"m1","n_title":"快保","n_extras":{"type":"MAINTENANCE","storeId":"1001","userId":"${user.id}"}}"""
        open(WelcomeActivity::class.java, Intent(app, WelcomeActivity::class.java).putExtra("JMessageExtra", json))
        follow(MainActivity::class.java)
        val list = follow(AppointmentListActivity::class.java)
        waitUntil("pending orders") { shows(list, "张三") }
    }

    /** Accepting a booking, the calendar step: a day picked in the calendar gives the time slots from that day on. */
    @Test
    fun acceptWithCalendarDay() {
        val d = detail(1)
        tap(d, "受理")
        val accept = follow(AcceptReservationActivity::class.java)
        accept.findViewById<View>(R.id.item_arrive_time).performClick()
        val time = follow(AppointTimeActivity::class.java)
        // The right icon of the time screen opens the calendar.
        time.findViewById<View>(R.id.img_right_icon).performClick()
        val calendar = follow(CalendarListActivity::class.java)
        // Ten days ahead, so the tapped day is after today.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }
        tapDay(calendar, day)
        tap(calendar, "确定")
        // The calendar's result goes to the time screen, not to the accept screen. The time screen
        // then shows a tab for that day as MM-dd.
        shadowOf(time).receiveResult(calendar.intent, shadowOf(calendar).resultCode, shadowOf(calendar).resultIntent)
        waitUntil("tab of the day") { shows(time, SimpleDateFormat("MM-dd", Locale.US).format(day.time)) }
        // The open time screen is passed so pickSlot does not wait for a new one.
        pickSlot(accept, "10:00~11:00", time)
        tap(accept, "提交")
        waitUntil("accepted") { booking(1).state == "已受理" }
        // take(16) keeps the date and the minute, yyyy-MM-ddTHH:mm, and drops any seconds.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time) + "T10:00", booking(1).bookingTimeBegin.take(16))
    }

    /** Arrival confirmation redone after a failed audit: the screen loads the arrival sent before and sends it again; the system approves it. */
    @Test
    fun confirmArrivalAgain() {
        // Booking 3's start time with 10:00 turned into 10:20, so the resent value can be told
        // apart.
        val sent = booking(3).bookingTimeBegin.replace("T10:00", "T10:20")
        // The confirm screen loads this earlier arrival: audit state 2, a time and one photo.
        booking(3).apply { arriveAuditState = 2; arriveTime = sent; evidence = listOf("maintain/arrive/1.jpg") }
        val d = detail(3)
        tap(d, "确认到店")
        val arrive = follow(ConfirmArriveActivity::class.java)
        val time = arrive.findViewById<CommonItemView>(R.id.item_arrive_time)
        waitUntil("arrival sent before") { time.content.isNotEmpty() }
        val photos = arrive.findViewById<RecyclerView>(R.id.recycler_view)
        // Two children: the loaded photo and the tile that adds another.
        waitUntil("its photo and the add tile") { settle(arrive); photos.childCount == 2 }
        tap(arrive, "产生维保")
        waitUntil("arrived") { booking(3).state == "已到店" }
        // The resend keeps the same time and photo, and the audit state becomes 1.
        assertEquals(listOf(sent, "maintain/arrive/1.jpg", 1), listOf(booking(3).arriveTime, booking(3).evidence.single(), booking(3).arriveAuditState))
        waitUntil("approved") { lastToast() == "确认到店系统已审核通过" }
    }

    /** Arrival confirmation with new photos: an arrival with a picked time and photo; the photo is uploaded and the arrival names it. */
    @Test
    fun confirmArrivalWithPhoto() {
        val d = detail(3)
        tap(d, "确认到店")
        val arrive = follow(ConfirmArriveActivity::class.java)
        arrive.findViewById<View>(R.id.item_arrive_time).performClick()
        // The time dialog that the item opens is confirmed as shown.
        tapInDialog("完成")
        val photos = arrive.findViewById<RecyclerView>(R.id.recycler_view)
        // While no photo is listed, the first child is the add tile; pickPhoto runs this block to
        // open the picker.
        pickPhoto { settle(arrive); photos.getChildAt(0).performClick() }
        waitUntil("photo and the add tile") { settle(arrive); photos.childCount == 2 }
        tap(arrive, "产生维保")
        waitUntil("arrived") { booking(3).state == "已到店" }
        // The stored evidence name must be among backend.objects, which shows the upload happened
        // before the arrival was sent.
        assertTrue(booking(3).evidence.single() in backend.objects)
    }

    /** Appeal redone after a refused appeal (a first appeal takes no photos): the picked photo is uploaded and the appeal names it. */
    @Test
    fun appealAgainWithPhoto() {
        // A refused appeal without photos is what makes the detail offer the repeat appeal.
        booking(5).apply { applyState = "审核失败"; appeal = mapOf("orderId" to 5, "arriveTime" to bookingTimeBegin, "evidence" to emptyList<String>()) }
        val d = detail(5)
        tap(d, "再次申述")
        val appeal = follow(AppealActivity::class.java)
        waitUntil("earlier appeal loaded") { appeal.findViewById<CommonItemView>(R.id.item_arrive_time).content.isNotEmpty() }
        val photos = appeal.findViewById<RecyclerView>(R.id.recycler_view)
        pickPhoto { settle(appeal); photos.getChildAt(0).performClick() }
        waitUntil("photo and the add tile") { settle(appeal); photos.childCount == 2 }
        tap(appeal, "提交")
        follow(AppealResultActivity::class.java)
        // The appeal's evidence holds exactly one name, and that name is among the uploaded
        // objects.
        assertTrue((booking(5).appeal!!["evidence"] as List<*>).single() in backend.objects)
    }

    /** A not-arrived order from the not-arrived list is appealed; the result page leads back to that list. */
    @Test
    fun appealNotArrived() {
        tap(home(), "预约单")
        tap(follow(AppointmentListActivity::class.java), "未到店订单")
        val other = follow(NotArriveOrderListActivity::class.java)
        tap(other, "钱七")
        val d = follow(AppointmentDetailActivity::class.java)
        tap(d, "申述")
        val appeal = follow(AppealActivity::class.java)
        appeal.findViewById<View>(R.id.item_arrive_time).performClick()
        tapInDialog("完成")
        tap(appeal, "提交")
        val result = follow(AppealResultActivity::class.java)
        // Submitting set applyState to 审核中 before the result page is checked.
        assertEquals("审核中", booking(5).applyState)
        assertTrue(shows(result, "申述已提交"))
        tap(result, "查看未到店订单")
        follow(NotArriveOrderListActivity::class.java)
    }

    /** A booking added from the schedule for a known customer, with another model, is held as pending and listed. */
    @Test
    fun createBooking() {
        tap(home(), "预约排班")
        val schedule = follow(ScheduleActivity::class.java)
        tap(schedule, "新增预约")
        val add = follow(AddAppointmentActivity::class.java)
        add.findViewById<EditText>(R.id.edit_phone).setText("13911110002")
        tap(add, "查询")
        val vehicles = follow(VehicleListByPhoneActivity::class.java)
        tap(vehicles, "+ 添加其他车型")
        val picker = follow(VehicleTypePickerActivity::class.java)
        tap(picker, "丰田")
        tap(picker, "卡罗拉")
        tap(picker, "2022款 1.2T")
        waitUntil("vehicle handed back") { vehicles.isFinishing }
        // The vehicle list closes itself after the model is picked; its result is then handed to
        // the add screen.
        shadowOf(add).receiveResult(vehicles.intent, shadowOf(vehicles).resultCode, shadowOf(vehicles).resultIntent)
        add.findViewById<View>(R.id.item_type).performClick()
        tapInDialog("完成")
        add.findViewById<View>(R.id.item_arrive_time).performClick()
        pickSlot(add, "14:00~15:00")
        tap(add, "提交")
        val success = follow(AppointSuccessActivity::class.java)
        assertTrue(shows(success, "预约成功"))
        val made = backend.appointment.bookings.last()
        // The new booking takes the looked-up customer's name 李四, the picked series, the 14:00
        // slot and the pending state.
        assertEquals(listOf("李四", "卡罗拉", "待处理", "14:00"), listOf(made.name, made.vehicleSerial, made.state, hourOf(made.bookingTimeBegin)))
        tap(home(), "预约单")
        val list = follow(AppointmentListActivity::class.java)
        // 李四 already has a pending booking, as ordersByStatus shows, so the new one makes two on
        // the pending page.
        waitUntil("new booking listed") { settle(list); page(list, 0)?.let { texts(it.requireView()).count { t -> t == "李四" } } == 2 }
    }

    /** The list's search box opens the search, which finds orders by part of a phone number. */
    @Test
    fun searchByPhone() {
        tap(home(), "预约单")
        val list = follow(AppointmentListActivity::class.java)
        list.findViewById<View>(R.id.toolbar_edt_search).performClick()
        val search = follow(AppointmentSearchActivity::class.java)
        // Sends the search IME action after typing, as the keyboard's search key does.
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("0004"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitUntil("found order") { shows(search, "赵六") }
        // 张三 is in the data but does not match 0004.
        assertFalse("张三" in texts(search.window.decorView))
    }

    /** The right title shows the not-arrived orders, and the second tab the cancelled ones. */
    @Test
    fun notArrivedAndCancelledOrders() {
        tap(home(), "预约单")
        val list = follow(AppointmentListActivity::class.java)
        tap(list, "未到店订单")
        val other = follow(NotArriveOrderListActivity::class.java)
        waitUntil("not-arrived order") { shows(other, "钱七") }
        tap(other, "已取消")
        waitUntil("cancelled order") { shows(other, "孙八") }
    }

    /** Today's to-dos list the store's accepted bookings of today, with their count (nothing starts it). */
    @Test
    fun todaysToDos() {
        home()
        val todo = open(AppointmentTodoActivity::class.java)
        // 王五 is today's accepted booking; pending 张三 must not be listed.
        waitUntil("today's bookings") { shows(todo, "今日到店 1") && shows(todo, "王五") }
        assertFalse(shows(todo, "张三"))
    }

    /** A list item opens the booking's detail with its remarks. */
    @Test
    fun detailWithRemarks() {
        tap(home(), "预约单")
        val list = follow(AppointmentListActivity::class.java)
        tap(list, "张三")
        val d = follow(AppointmentDetailActivity::class.java)
        waitUntil("remark") { shows(d, "客户希望上午到店") }
    }

    /** A remark sent from the detail is stored and listed. */
    @Test
    fun addRemark() {
        val d = detail(2)
        tap(d, "添加备注")
        // The remark dialog is the most recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog()!!
        dialog.findViewById<EditText>(R.id.et_input).setText("已电话确认")
        dialog.findViewById<View>(R.id.btn_send).performClick()
        waitUntil("remark listed") { shows(d, "已电话确认") }
        // Stored as the last remark of booking 2.
        assertEquals("已电话确认", booking(2).remarks.last().info)
    }

    /** Accepting a pending booking with a new time slot makes it accepted at that time. */
    @Test
    fun acceptReservationWithTimeSlot() {
        val d = detail(1)
        tap(d, "受理")
        val accept = follow(AcceptReservationActivity::class.java)
        accept.findViewById<View>(R.id.item_arrive_time).performClick()
        pickSlot(accept, "11:00~12:00")
        tap(accept, "提交")
        waitUntil("accepted") { booking(1).state == "已受理" }
        assertEquals("11:00", hourOf(booking(1).bookingTimeBegin))
        // Accepting keeps the booking's project unchanged.
        assertEquals("保养", booking(1).project)
        waitUntil("accept screen closed") { accept.isFinishing }
    }

    /** An accepted booking gets a new time. */
    @Test
    fun changeTime() {
        val d = detail(3)
        tap(d, "变更时间")
        val change = follow(ChangeAppointTimeActivity::class.java)
        change.findViewById<View>(R.id.item_arrive_time).performClick()
        pickSlot(change, "15:00~16:00")
        tap(change, "确认变更")
        waitUntil("new time") { hourOf(booking(3).bookingTimeBegin) == "15:00" }
        assertEquals("已受理", booking(3).state)
    }

    /** A pending booking is cancelled (state 4) and an accepted one closed (state 2) after confirming. */
    @Test
    fun cancelAndClose() {
        val pending = detail(2)
        tap(pending, "取消订单")
        tapInDialog("确定")
        waitUntil("cancelled") { booking(2).state == "已取消" }
        // Opened directly, still signed in from the first detail.
        val accepted = open(AppointmentDetailActivity::class.java, Intent(app, AppointmentDetailActivity::class.java)
            .putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply { putInt("KEY_OF_INTENT_ID", 3) }))
        tap(accepted, "关闭订单")
        tapInDialog("确定")
        // Closing an accepted booking leaves it as 未到店.
        waitUntil("closed") { booking(3).state == "未到店" }
    }

    /** A maintained arrival gets its amount; the server then audits it. */
    @Test
    fun inputArrivalInfo() {
        val d = detail(4)
        tap(d, "补全到店数据")
        val input = follow(InputArriveInfoActivity::class.java)
        input.findViewById<EditText>(R.id.edit_price).setText("680")
        tap(input, "提交")
        // The typed 680 is stored as the Double 680.0.
        waitUntil("amount stored") { booking(4).price == 680.0 }
        assertEquals("审核中", booking(4).auditState)
    }

    /** The maintenance state of an arrived booking is changed to not maintained. */
    @Test
    fun changeMaintenanceState() {
        val d = detail(4)
        tap(d, "变更维保信息")
        tapInDialog("确定")
        waitUntil("state changed") { lastToast() == "维保状态变更成功" }
        assertEquals("未产生维保", booking(4).maintenance)
    }

    /** The schedule shows today's bookings; one opens its detail. */
    @Test
    fun scheduleCalendar() {
        tap(home(), "预约排班")
        val schedule = follow(ScheduleActivity::class.java)
        waitUntil("today's booking") { shows(schedule, "王五") }
        tap(schedule, "王五")
        follow(AppointmentDetailActivity::class.java)
    }

    /** A thumbnail of the maintenance evidence opens the photo preview. */
    @Test
    fun thumbnailOpensPreview() {
        // A price with evidence and an audit under way makes the detail list the thumbnails.
        booking(4).apply { price = 500.0; priceEvidence = listOf("gaia/evidence/1.jpg"); auditState = "审核中" }
        val d = detail(4)
        val images = d.findViewById<RecyclerView>(R.id.recycler_view_img)
        waitUntil("thumbnail") { settle(d); images.childCount > 0 }
        images.getChildAt(0).performClick()
        follow(PhotoPreviewActivity::class.java)
    }

    /** Rules: arrival needs a picked time; arrival info needs an amount. */
    @Test
    fun requiredFields() {
        val d = detail(3)
        tap(d, "确认到店")
        val arrive = follow(ConfirmArriveActivity::class.java)
        // With no time picked, submitting is refused with a toast and booking 3 stays accepted.
        tap(arrive, "产生维保")
        assertEquals("请选择到店时间", lastToast())
        assertEquals("已受理", booking(3).state)
        val d4 = open(AppointmentDetailActivity::class.java, Intent(app, AppointmentDetailActivity::class.java)
            .putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply { putInt("KEY_OF_INTENT_ID", 4) }))
        tap(d4, "补全到店数据")
        val input = follow(InputArriveInfoActivity::class.java)
        // Submitted with the amount left empty.
        tap(input, "提交")
        assertEquals("请输入维保金额", lastToast())
    }

    /** Rules: a new booking needs a right phone number and a vehicle model; an appeal needs an arrival time. */
    @Test
    fun bookingAndAppealRules() {
        home()
        // The count before the attempts, so the refused submits can be shown to add nothing.
        val count = backend.appointment.bookings.size
        val add = open(AddAppointmentActivity::class.java)
        tap(add, "提交")
        waitUntil("phone refused") { lastToast() == "请输入正确的手机号" }
        // An empty phone was refused first. With phone and name filled, the missing model is
        // refused next.
        add.findViewById<EditText>(R.id.edit_phone).setText("13900000009")
        add.findViewById<EditText>(R.id.edit_name).setText("陈二")
        tap(add, "提交")
        waitUntil("model refused") { lastToast() == "请选择车辆型号" }
        assertEquals(count, backend.appointment.bookings.size)
        // The appeal screen takes the booking id under KEY_OF_INTENT_APPOINT_ID, not
        // KEY_OF_INTENT_ID.
        val appeal = open(AppealActivity::class.java, Intent(app, AppealActivity::class.java)
            .putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply { putInt("KEY_OF_INTENT_APPOINT_ID", 5) }))
        tap(appeal, "提交")
        assertEquals("请选择到店时间", lastToast())
        // The refused submit leaves booking 5 with no appeal.
        assertEquals(null, booking(5).appeal)
    }

    /** A state the server refuses: its message is shown and the order stays as it was. */
    @Test
    fun serverRefusalIsShown() {
        val d = detail(2)
        // Changed after the detail loaded, so the screen still offers cancelling while the backend
        // sees an accepted booking and refuses.
        booking(2).state = "已受理"
        tap(d, "取消订单")
        tapInDialog("确定")
        waitUntil("refusal") { lastToast() == "当前状态不可取消" }
        assertEquals("已受理", booking(2).state)
    }
}
