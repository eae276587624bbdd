/*
 * Shows the workbench grid of feature menus and opens the matching screen when an entry is tapped.
 * The grid starts from the menu in WorkBenchMenuCache, then is replaced when MainVM's menuState
 * reports a server load. On a successful load, the code picks the app group for the user's org
 * type and takes its "Workbench" node. It stores that node and the "StatData" node in the user's
 * MMKV store and records the "ManualImport" entry. For store users, pendingCountState supplies a
 * TaskCountResult whose counts are copied into the tips of second-level menus. The menus field
 * records whether a menu load has ever succeeded, and refreshGuide turns clipboard monitoring on
 * or off from the ManualImport entry's auth flag.
 */
package com.brasaza.gaia.main.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.activity.AccidentFollowListActivity
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.appointment.activity.AppointmentListActivity
import com.brasaza.gaia.appointment.activity.ScheduleActivity
import com.brasaza.gaia.arrivenotice.activity.ArriveNoticeListActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.ListResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyListActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyListActivity
import com.brasaza.gaia.main.adapter.WorkBenchAdapter
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.main.model.TaskCountResult
import com.brasaza.gaia.main.viewmodel.MainVM
import com.brasaza.gaia.maintain.MaintainListActivity
import com.brasaza.gaia.qrcode.activity.QRCodeScanActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyListActivity
import com.brasaza.gaia.rescue.RescueListActivity
import com.brasaza.gaia.rescue.RescueOmitReportListActivity
import com.brasaza.gaia.rescue_input.activity.RescueConfirmSMSActivity
import com.brasaza.gaia.rescue_input.activity.RescueInputActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyListActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyListActivity
import com.brasaza.gaia.user_import.UserImportEnterActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyListActivity
import com.tencent.mmkv.MMKV
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.ClipboardUtils
import unnamed.GsonHelper
import unnamed.PermissionDeniedAction
import unnamed.SearchEventSource
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.ViewModelResolver
import unnamed.WorkBenchMenuCache
import unnamed.postEvent

class WorkBenchFragment : BaseFragment() {
	
	private val adapter: WorkBenchAdapter by lazy { WorkBenchAdapter() }
	/**
	 * Read from the cache once on first access and never reassigned, so the error branch in
	 * initView always tests that first cached value.
	 */
	private val rootMenu: MenuModel? by lazy { WorkBenchMenuCache.getCachedMenu() }
	private val viewModel: MainVM by lazy {
		ViewModelResolver.getViewModel(this, MainVM::class, null, null)
	}
	
	/**
	 * Set only after a load that contains a Workbench node; while it is null, onResume keeps
	 * requesting the menu list.
	 */
	private var menus: List<MenuModel>? = null
	/**
	 * Last pending counts received; kept so that a menu load finishing after the counts can still
	 * bind tips.
	 */
	private var taskCount: TaskCountResult? = null
	/**
	 * Path Workbench > Business > ManualImport; null if any level is missing, which makes
	 * refreshGuide disable clipboard monitoring.
	 */
	private var manualImportMenu: MenuModel? = null
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_work_bench, container, false)
	}
	
	override fun onResume() {
		super.onResume()
		
		if (menus == null) {
			this.viewModel.loadMenuList(UserSession.userId)
		} else {
			// Menu already loaded, so only clipboard monitoring is refreshed, with a delayed
			// check.
			this.refreshGuide(true)
		}
		
		// Pending counts are requested only for store accounts, so non-store users never get tips.
		if (UserSession.loginUserOrgType == UserOrgType.STORE.key) {
			this.viewModel.loadPendingCount()
		}
	}
	
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)
		
		if (hidden) {
			return
		}
		
		// A fragment shown again through show/hide gets no onResume, so counts are reloaded here
		// instead.
		if (UserSession.loginUserOrgType == UserOrgType.STORE.key) {
			this.viewModel.loadPendingCount()
		}
	}
	
	override fun initArguments() {
		super.initArguments()
		
		this.requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
			it.adapter = this.adapter
		}
		
		// Retry from the adapter's error view repeats the menu load with only the user id.
		this.adapter.setRetryCallback {
			this.viewModel.loadMenuList(
					UserSession.userId
			)
		}
		
		// Only entries with visible exactly true are kept; null counts as hidden. With no cached
		// menu, the adapter gets null.
		this.rootMenu?.children?.filter { it.visible == true }.also {
			this.adapter.setNewData(it)
		}
		
		this.adapter.onItemClick = { menu ->
			if (menu.auth == true) {
				when (menu.name) {
					"SubsidySchedule" -> {
						val intent = Intent(activity, StepSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					"DiscountSubsidy" -> {
						AnalyticsTracker.track("app_zjwy", "app_zjwy", "app_click_zjwy")
						
						val intent = Intent(activity, DiscountSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					"ManualImport" -> {
						(activity as? BaseActivity)?.also {
							RescueInputActivity.launch(it, null)
						}
						
						AnalyticsTracker.track("collision", "accident_clue_input", "click_on_the_icon")
					}
					"ConfirmSms" -> {
						val intent = Intent(activity, RescueConfirmSMSActivity::class.java)
						activity?.startActivity(intent)
						
						AnalyticsTracker.track("collision", "external_accident_clue", "click_on_the_icon")
					}
					"AccidentVehicleFollow" -> {
						AnalyticsTracker.track("accident_reminder", "icon", "click_on_the_icon")
						
						val intent = Intent(activity, AccidentFollowListActivity::class.java)
						activity?.startActivity(intent)
					}
					"windowSubsidy" -> {
						AnalyticsTracker.track("app_no_worry_window", "app_no_worry_window", "app_click_no_worry_window")
						
						val intent = Intent(activity, WindowSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					
					"CouponVerificate" -> {
						AnalyticsTracker.track("app_qr_verify", "app_qr_verify", "app_click_coupon_verify")
						
						//检查相机权限
						this.activity?.also {
							val context: Context = it
							AndPermission.with(context).runtime().permission(
									Permission.Group.CAMERA
							).onGranted(Action<List<String>> {
								val intent = Intent(activity, QRCodeScanActivity::class.java)
								activity?.startActivity(intent)
							}).onDenied(PermissionDeniedAction(context)).start()
						}
					}
					"CustomerImport" -> {
						AnalyticsTracker.track("workbench", "customer_import_list", "customer_input")
						
						val intent = Intent(activity, UserImportEnterActivity::class.java)
						activity?.startActivity(intent)
					}
					"RepairSubsidy" -> {
						AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair", "app_click_no_worry_repair")
						
						val intent = Intent(activity, RepairSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					"ArriveRemind" -> {
						AnalyticsTracker.track("arrive_notification", "arrive_notification", "click_arrive_notification")
						
						val intent = Intent(activity, ArriveNoticeListActivity::class.java)
						activity?.startActivity(intent)
					}
					"MaintainRemind" -> {
						AnalyticsTracker.track("workbench_maintain_notice", "maintain_notice", "click_maintain_notice")
						
						val intent = Intent(activity, MaintainListActivity::class.java)
						activity?.startActivity(intent)
					}
					"FixSubsidy" -> {
						AnalyticsTracker.track("app_sxx", "app_sxx", "app_click_sxx")
						
						val intent = Intent(activity, FixSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					"AppointmentOrder" -> {
						AnalyticsTracker.track("order", "order", "click_appoint_order")
						
						val intent = Intent(activity, AppointmentListActivity::class.java)
						activity?.startActivity(intent)
					}
					"AppointmentSchedule" -> {
						AnalyticsTracker.track("appoint_schedule", "appoint_schedule", "click_appoint_schedule")
						
						val intent = Intent(activity, ScheduleActivity::class.java)
						activity?.startActivity(intent)
					}
					"CollisionProcess" -> {
						AnalyticsTracker.track("collision", "collision_handle", "click_collision_handle")
						
						val intent = Intent(activity, RescueListActivity::class.java)
						activity?.startActivity(intent)
					}
					"CollisionOmission" -> {
						AnalyticsTracker.track("customer_import", "customer_import", "click_customer_import")
						
						val intent = Intent(activity, RescueOmitReportListActivity::class.java)
						activity?.startActivity(intent)
					}
					"ScratchSubsidy" -> {
						AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch", "app_click_no_worry_scratch")
						
						val intent = Intent(activity, ScratchSubsidyListActivity::class.java)
						activity?.startActivity(intent)
					}
					else -> ToastHelper.show(getString(R.string.str_function_no_permission))
				}
			} else {
				ToastHelper.show(getString(R.string.str_function_no_permission))
			}
		}
	}
	
	
	override fun initView() {
		super.initView()
		
		observe(SearchEventSource.instance.reloadMenuEvent()) {
			// Reload events pass false as the second argument, unlike the onResume and retry
			// calls.
			this.viewModel.loadMenuList(
					UserSession.userId,
					false
			)
		}
		
		observe(this.viewModel.menuState) { loadState ->
			if (loadState is LoadState.Loading) {
				// Loading shows the progress dialog; the error and loaded branches each dismiss
				// it.
				this.showProgressDialog()
			}
			
			if (loadState is LoadState.LoadError) {
				this.dismissProgressDialog()
				
				// If a cached menu exists, its entries stay on screen and the error is ignored.
				// Without one, the list is emptied and error code 1003 goes to the adapter's error
				// view, while other codes show the exception message as a toast.
				if (this.rootMenu == null) {
					this.adapter.run {
						//默认menu为空说明此条消息未展示菜单
						//只有获取menu失败，并且没有默认menu展示时，才刷新此条消息
						this.setNewData(null)
						this.showEmpty()
						
						if (loadState.code == 1003) {
							this.showError(loadState.code)
						} else {
							ToastHelper.show(loadState.exception?.message)
						}
					}
				}
			}
			
			if (loadState is LoadState.Loaded) {
				this.dismissProgressDialog()
				
				val response = loadState.data<ListResponse<MenuModel>>()
				
				val root = response?.list
				
				// Store accounts read the "SaasAppGroup" node and all other org types read
				// "SaasApp"; if the name is absent, saasApp is null and the no-Workbench branch
				// runs.
				val saasApp = if (UserOrgType.isStore(UserSession.loginUserOrgType)) {
					root?.firstOrNull { it.name == "SaasAppGroup" }
				} else {
					root?.firstOrNull { it.name == "SaasApp" }
				}
				
				//将菜单全局缓存，在使用到时再调用
				val workBench = saasApp?.children?.firstOrNull { it.name == "Workbench" }
				
				// No Workbench node means no access: the list and its cache are cleared. menus
				// stays as it was, so if it was still null the next onResume asks again.
				if (workBench == null) {
					//如果未找到，说明此用户没有权限
					adapter.setNewData(null)
					adapter.showEmpty()
					
					//移除缓存
					MMKV.mmkvWithID(UserSession.userId)
							.removeValueForKey("MMKV_KEY_OF_CACHE_WORK_BENCH_MENU")
				} else {
					//显示子项，只显示菜单
					val menus = workBench.children?.filter {
						it.visible == true
					}
					
					// Counts may have arrived before the menu; tips are written onto the children
					// of each top-level entry, not onto the top-level entries themselves.
					val menu = taskCount
					
					//绑定menu
					//绑定菜单tips
					if (!menus.isNullOrEmpty() && menu != null) {
						menus.forEach { menuModel ->
							menuModel.children?.takeIf { it.isNotEmpty() }?.also {
								bindTips(it, menu)
							}
						}
					}
					
					adapter.setNewData(menus)
					
					// The whole Workbench node is stored, including invisible children, under a
					// per-user MMKV instance; commit writes synchronously.
					MMKV.mmkvWithID(UserSession.userId)
							.putString("MMKV_KEY_OF_CACHE_WORK_BENCH_MENU", GsonHelper.toJson(workBench))
							.commit()
					
					this@WorkBenchFragment.menus = menus
					
					//通知搜索页面可以刷新了
					SearchEventSource.instance.refreshEvent().postEvent()
				}
				
				//将统计menu全局缓存，在使用使调用
				saasApp?.children?.firstOrNull { it.name == "StatData" }?.also {
					MMKV.mmkvWithID(UserSession.userId)
							.putString("KEY_OF_CACHE_DATA_MENU", GsonHelper.toJson(it))
							.commit()
				} ?: MMKV.mmkvWithID(UserSession.userId).removeValueForKey("KEY_OF_CACHE_DATA_MENU")
				
				// Recomputed on every successful load; null when Workbench, Business or
				// ManualImport is missing.
				this.manualImportMenu = workBench?.children
						?.firstOrNull { it.name == "Business" }
						?.children?.firstOrNull { it.name == "ManualImport" }
				
				//根据手动录入权限刷新剪贴板监听
				this.refreshGuide(false)
			}
		}
		
		observe(this.viewModel.pendingCountState) { loadState ->
			if (loadState is LoadState.Loaded) {
				// The !! throws if a Loaded state carries no data.
				val taskCount = loadState.data<TaskCountResult>()!!
				
				this.taskCount = taskCount
				
				// The adapter's current list is reused: tips are changed in place on its children,
				// then the same list is set again to redraw.
				val menus = this.adapter.data
				
				//绑定menu
				//绑定菜单tips
				if (menus.isNotEmpty()) {
					menus.forEach { menuModel ->
						menuModel.children?.takeIf { it.isNotEmpty() }?.also {
							bindTips(it, taskCount)
						}
					}
				}
				
				adapter.setNewData(menus)
			}
		}
	}
	
	/**
	 * Sets tips on each given menu in place by name; for example a "ConfirmSms" entry gets
	 * taskCount.unconfirmedSms. Names without a count get null, which clears any earlier tip. The
	 * returned list holds the same objects.
	 */
	private fun bindTips(menus: List<MenuModel>, taskCount: TaskCountResult): List<MenuModel> {
		return menus.map { menu ->
			menu.tips = when (menu.name) {
				"SubsidySchedule" -> {
					taskCount.travelSubsidy
				}
				"DiscountSubsidy" -> {
					taskCount.subsidyDiscount
				}
				"ConfirmSms" -> {
					taskCount.unconfirmedSms
				}
				"AccidentVehicleFollow" -> {
					taskCount.accidentVehicleNum
				}
				"windowSubsidy" -> {
					taskCount.subsidyWindow
				}
				"RepairSubsidy" -> {
					taskCount.subsidyRepair
				}
				"ArriveRemind" -> {
					taskCount.arriveRemindNum
				}
				"MaintainRemind" -> {
					taskCount.maintenanceNum
				}
				"FixSubsidy" -> {
					taskCount.subsidyFix
				}
				"AppointmentOrder" -> {
					taskCount.bookingNum
				}
				"CollisionProcess" -> {
					taskCount.collisionNum
				}
				"ScratchSubsidy" -> {
					taskCount.subsidyScratch
				}
				else -> {
					null
				}
			}
			
			menu
		}
	}
	
	private fun refreshGuide(autoCheck: Boolean) {
		// Passes only when auth is exactly true; null and false both disable monitoring.
		if (this.manualImportMenu?.auth != null && this.manualImportMenu?.auth != false) {
			ClipboardUtils.enableMonitoring()
			
			val baseActivity = activity as? BaseActivity
			if (baseActivity != null) {
				if (autoCheck) {
					//延迟执行
					Handler().postDelayed({ ClipboardUtils.checkClipboard(baseActivity) }, 1000)
				} else {
					ClipboardUtils.checkClipboard(baseActivity)
				}
			}
		} else {
			ClipboardUtils.disableMonitoring()
		}
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	companion object
}
