/*
 * Covers the collision-rescue clue screens under Robolectric: the clue list and search, the
 * detail, and each action the detail offers. These actions run from confirming and following up to
 * arrival, assignment, insurer push, map, navigation, sharing and media. Tests seed or change
 * backend.rescue.clues before opening a screen, then poll with waitUntil until the app's request
 * has changed the clue record. detail() opens a clue as the list would, and returnResult() hands a
 * child screen's result to its parent. addPhoto() and photoCount() handle the photo lists. Some
 * tests change the backend mid-flow to reach refusals that only the server gives.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import backend.rescue
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.pickPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.VideoView
import org.robolectric.util.ReflectionHelpers
import com.amap.api.maps.MapView
import com.brasaza.gaia.aliyun.activity.GPlayerActivity
import com.brasaza.gaia.core.widget.CommonItemView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

/** Jobs 54 to 74: collision rescue clues, their detail and actions, and the missed-collision reports. */
class RescueJobsTest : GaiaTest() {

    private val clues get() = backend.rescue.clues
    /**
     * Clues are found by contact person; first throws when no clue has that name.
     */
    private fun clue(person: String) = clues.first { it.contactPerson == person }

    /** The clue list, reached from the workbench. */
    private fun clueList(): RescueListActivity {
        tap(home(), "碰撞线索")
        return follow(RescueListActivity::class.java)
    }

    /** A clue's detail, opened as the list opens it (home first, so the workbench menu is cached). */
    private fun detail(person: String): RescueDetailActivity {
        val h = home()
        // Lays the home window out on each check until the clue-list entry is present.
        waitUntil("workbench menu") { layOut(h); viewWithText(h.window.decorView, "碰撞线索") != null }
        val bundle = Bundle().apply { putString("BUNDLE_KEY_OF_COLLISION_ID", clue(person).id.toString()) }
        val d = open(RescueDetailActivity::class.java, Intent(app, RescueDetailActivity::class.java).putExtra("KEY_OF_PARA_BUNDLE", bundle))
        waitFor(d, person)
        return d
    }

    @Test
    fun clueListShowsTheStoresPendingCluesWithTabCounts() {
        val list = clueList()
        waitFor(list, "李四")
        val seen = shown(list)
        // "待处理 2" and "跟进中 2" are tab labels carrying their counts.
        assertTrue(seen.toString(), "张三" in seen && "待处理 2" in seen && "跟进中 2" in seen)
        assertFalse("周八" in seen)  // the other store's clue
        // 仅我的 in the title lists the user's own clues; 已驳回 stays at the toolbar's right.
        clue("张三").assigneeId = "U001"
        tap(list, "仅我的")
        waitUntil("own clues only") { shown(list).let { "张三" in it && "李四" !in it && "待处理 1" in it } }
        assertEquals("已驳回", list.findViewById<android.widget.TextView>(R.id.tv_right_title).text.toString())
    }

    @Test
    fun groupUserPicksAStoreInTheTitle() {
        // A group user's earlier login saved the organisation type the start reads.
        com.tencent.mmkv.MMKV.defaultMMKV().putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", "CORPORATION").commit()
        // home is given user U002 from the backend database, and the !! fails if that user is
        // missing.
        tap(home(backend.db.users["U002"]!!), "碰撞线索")
        val list = follow(RescueListActivity::class.java)
        waitFor(list, "周八")
        tap(list, "全部单店线索")
        var row: View? = null
        waitUntil("store rows in the picker") {
            // The store picker is a popup, the last window in the window manager's list; it is
            // measured exactly 1080 px wide and at most 1920 px tall, then laid out so its rows
            // can be found by text.
            val popup = android.view.WindowManagerGlobal.getInstance().windowViews.last()
            popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            popup.layout(0, 0, 1080, popup.measuredHeight)
            row = viewWithText(popup, "示例汽车二号店"); row != null && viewWithText(popup, "示例汽车一号店") != null
        }
        // The text view itself is not clickable, so climbing its parents finds the row that
        // handles the click.
        while (!row!!.isClickable) row = row!!.parent as View
        row!!.performClick()
        waitUntil("the second store's clues only") { shown(list).let { "周八" in it && "张三" !in it } }
    }

    @Test
    fun clueSearchFindsByPlate() {
        val list = clueList()
        list.findViewById<EditText>(R.id.et_search_key).performClick()
        val search = follow(RescueListSearchActivity::class.java)
        // Before typing, the screen settles: a clue list reload from earlier in the process may be on its way.
        waitUntil("search screen settled") { val before = shown(search); Thread.sleep(300); waitUntil { true }; shown(search) == before }
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("川A34567"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The search answers only the typed plate: 王五's clue, without 张三's.
        waitUntil("only 王五's clue") { shown(search).let { "王五" in it && "张三" !in it } }
    }

    @Test
    fun rejectedCluesListTheAuditRejection() {
        val list = clueList()
        waitFor(list, "1")
        tap(list, "已驳回")
        val rejected = follow(RescueRejectListActivity::class.java)
        waitFor(rejected, "孙七")
        // The rejection reason may sit inside a longer text, so it is matched by substring.
        assertTrue(shown(rejected).any { it.contains("到店凭证不清晰") })
    }

    @Test
    fun listItemOpensTheClueDetail() {
        val list = clueList()
        tap(list, "李四")
        val d = follow(RescueDetailActivity::class.java)
        waitFor(d, "李四")
        assertTrue(shown(d).toString(), shown(d).any { it.contains("科华南路8号") })
    }

    @Test
    fun clueConfirmMakesItBillableAndShowsThePhone() {
        val d = detail("张三")
        tap(d, "线索确认")
        tapInDialog("确定")
        waitUntil("confirmed") { clue("张三").payConfirm == "ACK" }
        // 跟进 appearing shows the detail reloaded after payConfirm became ACK.
        waitFor(d, "跟进")
    }

    @Test
    fun followUpIsRecorded() {
        val d = detail("李四")
        tap(d, "跟进")
        val edit = follow(RescueFollowEditActivity::class.java)
        tap(edit, "4S店已联系车主")
        edit.findViewById<EditText>(R.id.edit_reason).setText("明天到店")
        tap(edit, "提交")
        waitUntil("follow saved") { clue("李四").followRemark == "明天到店" }
        // The tapped preset is stored as its code, FOLLOW_REMARK_2, next to the typed remark.
        assertEquals("FOLLOW_REMARK_2", clue("李四").followType)
        waitUntil("toast") { lastToast() == "提交成功" }
    }

    /** Types [text] into a form row. */
    private fun type(row: CommonItemView, text: String) = row.findViewById<EditText>(R.id.et_content).setText(text)

    /** Hands [child]'s result back to the screen that started it for a result, as the system does when it closes. */
    private fun returnResult(child: Activity, parent: Activity) {
        // Waits for the child to finish first, so its result code and data are final before they
        // are handed to the parent.
        waitUntil("${child.javaClass.simpleName} closed") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        waitUntil { true }
    }

    @Test
    fun changingTheClueTypeReloadsTheDetail() {
        val d = detail("李四")  // 疑似事故, pending
        tap(d, "确认事故")
        val change = follow(ChangeRescueWarningTypeActivity::class.java)
        change.findViewById<EditText>(R.id.edit_reason).setText("车主确认发生碰撞")
        tap(change, "提交")
        // messageType 0 is what the change leaves on the clue; the detail must then reload to
        // offer 不回店.
        waitUntil("type changed") { clue("李四").messageType == 0 }
        returnResult(change, d)
        waitFor(d, "不回店")
    }

    @Test
    fun notReturningToTheShopIsRecorded() {
        val list = clueList()
        tap(list, "王五")
        val d = follow(RescueDetailActivity::class.java)
        waitFor(d, "王五")
        tap(d, "不回店")
        val feedback = follow(RescueFeedBackActivity::class.java)
        tap(feedback, "价格原因")
        feedback.findViewById<EditText>(R.id.edit_reason).setText("嫌维修贵")
        tap(feedback, "提交")
        waitUntil("not-back saved") { clue("王五").status == "NOT_BACK" }
        // The preset reason is stored as its code, REASON_EXPENSIVE, and the typed text as
        // notBackReason.
        assertEquals("REASON_EXPENSIVE" to "嫌维修贵", clue("王五").notBackType to clue("王五").notBackReason)
        waitUntil("toast") { lastToast() == "提交成功" }
        // Back in the list, the clue stands under its new tab.
        waitUntil("list reloaded") { shown(list).let { "不回店 1" in it && "跟进中 1" in it } }
    }

    @Test
    fun vehicleNotArrivedAfterTheAutoCheckIsRecorded() {
        // Marks the arrival as auto-checked before the detail opens, so the detail is built with
        // that state and its after-auto-check button.
        clue("赵六").arrive = clue("赵六").arrive!! + ("firstArrivedMode" to "AUTO")
        val d = detail("赵六")
        d.findViewById<View>(R.id.btn_no_arrive_shop_after_auto_check).performClick()
        val notArrived = follow(RescueNotArriveShopActivity::class.java)
        notArrived.findViewById<View>(R.id.tv_status_not_arrive).performClick()
        tap(notArrived, "联系不上车主")
        tap(notArrived, "提交")
        waitUntil("not-arrived saved") { clue("赵六").status == "NOT_BACK" }
        assertEquals("REASON_NOT_CONTACT", clue("赵六").notBackType)
        waitUntil("toast") { lastToast() == "保存成功" }
    }

    @Test
    fun arrivalIsConfirmedOnADayTheGpsSawTheVehicle() {
        // Seeds the confirmation that 线索确认 would make, so this test starts from a confirmed clue.
        clue("张三").payConfirm = "ACK"
        val d = detail("张三")
        tap(d, "确认到店")
        val arrive = follow(RescueConfirmArriveActivity::class.java)
        type(arrive.findViewById(R.id.item_amount), "3200")
        tap(arrive, "提交")  // today: the terminal never reported the vehicle at the store
        waitUntil("GPS refusal") { lastToast() == "GPS未检测到车辆在该日期到店" }
        // The GPS refusal leaves the status PENDING.
        assertEquals("PENDING", clue("张三").status)
        arrive.findViewById<View>(R.id.item_arrive_time).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 5, 4); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        addPhoto(arrive, R.id.rv_arrive_pictures)
        addPhoto(arrive, R.id.rv_amount_pictures)
        tap(arrive, "提交")
        waitUntil("arrival recorded") { clue("张三").status == "ARRIVED" }
        assertEquals(3200.0, clue("张三").arrive!!["amount"])
        // Each photo key stored on the arrival must be one of the uploaded objects in
        // backend.objects.
        for (key in listOf("arrivePicture", "amountPicture")) assertTrue(key, (clue("张三").arrive!![key] as List<*>).single() in backend.objects)
        // The detail shows the arrival's photo and the amount's photo.
        waitUntil("photos in the detail") { layOut(d); photoCount(d, R.id.recycler_arrive_time) == 1 && photoCount(d, R.id.recycler_arrive_money) == 1 }
    }

    /** Picks a photo through the add tile of the photo list [listId]. */
    private fun addPhoto(screen: Activity, listId: Int) {
        val photos = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(listId)
        // pickPhoto is handed a click on the list's last child, the add tile; the screen is laid
        // out first so that child exists.
        pickPhoto { layOut(screen); photos.getChildAt(photos.childCount - 1).performClick() }
        // Two children means the picked photo plus the add tile that stays at the end.
        waitUntil("photo and the add tile") { layOut(screen); photos.childCount == 2 }
    }

    private fun photoCount(screen: Activity, listId: Int) =
        (screen.findViewById<androidx.recyclerview.widget.RecyclerView>(listId).adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size

    @Test
    fun arrivalMaterialsAreSupplemented() {
        val d = detail("赵六")
        tap(d, "补全资料")
        val more = follow(RescueConfirmArriveActivity::class.java)
        val amount = more.findViewById<CommonItemView>(R.id.item_amount)
        // The saved amount is shown formatted, so only its start is matched before it is replaced.
        waitUntil("saved arrival shown") { amount.content.startsWith("3200") }
        type(amount, "4500")
        addPhoto(more, R.id.rv_amount_pictures)
        tap(more, "提交")
        waitUntil("materials saved") { clue("赵六").arrive!!["amount"] == 4500.0 }
        assertTrue((clue("赵六").arrive!!["amountPicture"] as List<*>).single() in backend.objects)
        waitUntil("photo in the detail") { layOut(d); photoCount(d, R.id.recycler_arrive_money) == 1 }
        // The first ten characters are the date part of arriveTime, which supplementing the
        // materials leaves as saved.
        assertEquals("2024-05-29", (clue("赵六").arrive!!["arriveTime"] as String).take(10))
    }

    @Test
    fun clueIsAssignedToAStaffMember() {
        val d = detail("李四")
        tap(d, "线索分配")
        val edit = follow(RescueAssignEditActivity::class.java)
        tap(edit, "分配给")
        val select = follow(RescueAssignSelectActivity::class.java)
        // The staff row is matched by its name and phone together.
        tap(select, "赵顾问 13800000003")
        tap(edit, "保存")
        waitUntil("assigned") { clue("李四").assigneeId == "U003" }
        waitUntil("toast") { lastToast() == "保存成功" }
    }

    @Test
    fun insurerPushStatusIsRecorded() {
        val d = detail("李四")
        d.findViewById<View>(R.id.btn_insurance_edit).performClick()
        val edit = follow(RescueInsurancePushEditActivity::class.java)
        tap(edit, "是")
        edit.findViewById<View>(R.id.item_insurance_company).performClick()
        val pick = follow(RescueSelectInsuranceCompanyActivity::class.java)
        tap(pick, "中国平安财产保险")
        // The company picker was started for a result, so its choice reaches the edit form only
        // once returnResult delivers it.
        returnResult(pick, edit)
        tap(edit, "保存")
        waitUntil("push saved") { clue("李四").insuranceIsPush == true }
        assertEquals("中国平安财产保险", clue("李四").insuranceCompany)
        // 已推送 in the detail shows it reloaded with the push status.
        waitFor(d, "已推送")
    }

    @Test
    fun parkingPlacesShowOnTheMap() {
        val d = detail("王五")
        d.findViewById<View>(R.id.view_vehicle_near_park).findViewById<View>(R.id.img_right_icon).performClick()
        val map = follow(RescueInfoMapActivity::class.java)
        // The markers are read from the map view's map object after the screen has added them.
        val markers = map.findViewById<MapView>(R.id.view_map).map.markers
        assertEquals(3, markers.size)  // two parking places and the accident
        map.onMarkerClick(markers.first())  // the map reports a tap on the last-added parking place
        waitFor(map, "建设路停车场")
    }

    @Test
    fun accidentAddressStartsNavigationInAMapApp() {
        val amap = ComponentName("com.autonavi.minimap", "com.autonavi.map.MainActivity")
        shadowOf(app.packageManager).apply {
            // Registering a launcher activity under that package makes the app find the map app
            // installed, so the dialog offers it.
            addActivityIfNotPresent(amap)
            addIntentFilterForActivity(amap, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val d = detail("王五")
        tap(d, "成都市锦江区东大街1号")
        tapInDialog("高德地图")
        val route = shadowOf(app).nextStartedActivity
        // The route intent must be a VIEW aimed at the map app's package.
        assertEquals(Intent.ACTION_VIEW to "com.autonavi.minimap", route.action to route.`package`)
        assertTrue(route.dataString, route.dataString!!.contains("30.66"))
    }

    @Test
    fun shareCopiesTheClueSummary() {
        val d = detail("李四")
        d.findViewById<View>(R.id.img_right_icon).performClick()
        tapInDialog("复制文字")
        // The copied summary is read back from the system clipboard.
        val text = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text, text.contains("李四") && text.contains("科华南路8号"))
        assertEquals("内容已复制，快去粘贴吧！", lastToast())
    }

    @Test
    fun accidentVideoOpensThePlayer() {
        // The clue gets a video before the detail opens, so the detail is built with the play
        // control.
        clue("李四").videoUrl = "https://oss.example/collision/1002.mp4"
        val d = detail("李四")
        d.findViewById<View>(R.id.view_video).findViewById<View>(R.id.img_play).performClick()
        val player = follow(GPlayerActivity::class.java)
        waitUntil("video started") {
            val holder = player.findViewById<android.view.ViewGroup>(R.id.video_player)
            // The player adds a VideoView to the holder, and single() fails unless exactly one is
            // there.
            val video = (0 until holder.childCount).map(holder::getChildAt).filterIsInstance<VideoView>().single()
            // The START state means start() was called on the VideoView with that exact URI.
            shadowOf(video).videoURIString == clue("李四").videoUrl && shadowOf(video).currentVideoState == ShadowVideoView.START
        }
    }

    @Test
    fun accidentRecordingPlaysAndStopsWhenTheUserLeaves() {
        clue("李四").audioUrl = "https://oss.example/collision/1002.mp3"
        // MediaInfo(8000, 0) gives the recording a duration of 8000 ms with no preparation delay,
        // which the detail shows as 00:08.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clue("李四").audioUrl), ShadowMediaPlayer.MediaInfo(8000, 0))
        val d = detail("李四")
        val play = d.findViewById<View>(R.id.view_audio).findViewById<View>(R.id.tv_audio_play)
        // The control's state is read from the resource id its background drawable was made from.
        fun icon() = shadowOf(play.background).createdFromResId
        waitUntil("recording loaded") { d.findViewById<View>(R.id.view_audio).findViewById<android.widget.TextView>(R.id.tv_audio_play_duration).text == "00:08" }
        play.performClick()
        waitUntil("playing") { icon() == R.mipmap.ic_audio_pause }
        // onPause is protected, so it is called by reflection; the icon must fall back to the play
        // image, which shows that playback stopped.
        ReflectionHelpers.callInstanceMethod<Unit>(d, "onPause")  // the user leaves the screen
        assertEquals(R.mipmap.ic_audio_play, icon())
    }

    @Test
    fun operationRecordsListTheClueHistory() {
        // Nothing in the app opens this screen; it is started as a caller would, by its own intent.
        home()
        // This screen reads its id under KEY_OF_INTENT_ID, inside the same nested bundle the other
        // screens use.
        val bundle = Bundle().apply { putString("KEY_OF_INTENT_ID", clue("王五").id.toString()) }
        val records = open(RescueOperateActivity::class.java, Intent(app, RescueOperateActivity::class.java).putExtra("KEY_OF_PARA_BUNDLE", bundle))
        waitFor(records, "线索生成")
        // The raw operation code CREATE and the actor 系统 both appear among the shown texts.
        assertTrue(shown(records).toString(), "CREATE" in shown(records) && "系统" in shown(records))
    }

    @Test
    fun formsRefuseToSendWithoutTheirRequiredAnswers() {
        val d = detail("王五")
        tap(d, "不回店")
        val feedback = follow(RescueFeedBackActivity::class.java)
        tap(feedback, "提交")
        // Each form refuses with a toast naming its missing required field.
        waitUntil("reason asked for") { lastToast() == "请选择不回店原因" }
        tap(d, "确认到店")
        val arrive = follow(RescueConfirmArriveActivity::class.java)
        tap(arrive, "提交")
        waitUntil("amount asked for") { lastToast() == "请输入维修金额" }
        // The status stays FOLLOWING, so neither refused form sent a request.
        assertEquals("FOLLOWING", clue("王五").status)
    }

    @Test
    fun serverRefusalIsShownAndTheFormStaysOpen() {
        val d = detail("王五")
        tap(d, "确认到店")
        val arrive = follow(RescueConfirmArriveActivity::class.java)
        clue("王五").status = "ARRIVED"  // another user confirmed the arrival meanwhile
        type(arrive.findViewById(R.id.item_amount), "1200")
        tap(arrive, "提交")
        waitUntil("refusal shown") { lastToast() == "该线索已确认到店" }
        // The form must not finish after the server's refusal.
        assertFalse(arrive.isFinishing)
    }
}
