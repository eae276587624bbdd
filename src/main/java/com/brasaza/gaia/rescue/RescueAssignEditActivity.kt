/*
 * Lets the user reassign a rescue clue: it shows the current assignee passed in through the launch
 * bundle, lets the user pick a new one through RescueAssignSelectActivity, and sends that pick to
 * RescueClueDetailVM. The viewmodel's assigneeState then drives the screen. While loading it shows
 * progress. On success it shows a toast, posts a clueAssigned event and closes after a delay. On
 * failure it shows the error message.
 */
package com.brasaza.gaia.rescue

import android.annotation.SuppressLint
import android.os.Handler
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.model.RescueAssignee
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import kotlinx.android.synthetic.main.activity_rescue_assign_edit.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.ToastHelper
import unnamed.postEvent

class RescueAssignEditActivity : BaseActivity() {

  /**
   * Set only by the selection callback and null until the user picks someone; submit checks this
   * before sending.
   */
  private var selectedAssignee: RescueAssignee? = null

  /**
   * Read lazily from the launch bundle; may be null and goes to the viewmodel unchanged.
   */
  private val collisionId: String? by lazy {
    bundle.getString(KEY_OF_COLLISION_ID)
  }

  private val currentAssigneeName: String? by lazy {
    bundle.getString(KEY_OF_CURRENT_ASSIGNEE_NAME)
  }

  private val currentAssigneePhone: String? by lazy {
    bundle.getString(KEY_OF_CURRENT_ASSIGNEE_PHONE)
  }

  private val viewModel by viewModel<RescueClueDetailVM>()

  override val layoutId: Int get() {
    return R.layout.activity_rescue_assign_edit
  }

  @SuppressLint("SetTextI18n")
  override fun initView() {
    super.initView()

    toolbarConfig.apply {
      title = "线索分配"
      refresh()
    }

    // The unassigned label appears only when both name and phone are null or empty; an empty phone
    // shows just the name.
    if (currentAssigneeName.isNullOrEmpty() && currentAssigneePhone.isNullOrEmpty()) {
      tv_current_assign.text = "未分配"
    } else if (currentAssigneePhone.isNullOrEmpty()) {
      tv_current_assign.text = currentAssigneeName
    } else {
      tv_current_assign.text = "$currentAssigneeName $currentAssigneePhone"
    }

    item_select_assign.setOnClickListener {
      // The callback stores the pick, shows it in the row and enables committing.
      RescueAssignSelectActivity.start(this) {
        selectedAssignee = it
        item_select_assign.setContent("${it.name} ${it.phone}")
        btn_commit.isEnabled = true
      }
    }

    btn_commit.setOnClickListener {
      submit()
    }
  }

  override fun initObserver() {
    super.initObserver()
    observe(viewModel.assigneeState) {
      if (it is LoadState.Loading) {
        showProgress()
      }

      if (it is LoadState.Loaded) {
        dismissProgress()
        ToastHelper.show("保存成功")
        CounterHolder.clueAssigned.postEvent()
        // Finishing after 1500 ms keeps the success toast on screen before the activity closes.
        Handler().postDelayed(
          {
            finish()
          },
          1500L
        )
      }

      if (it is LoadState.LoadError) {
        dismissProgress()
        ToastHelper.show(it.exception?.message)
      }
    }
  }

  private fun submit() {
    val assignee = selectedAssignee
    if (assignee == null) {
      ToastHelper.show("请选择线索责任人")
      return
    }
    viewModel.updateRescueAssigneeList(collisionId, assignee)
  }

  companion object {
    const val KEY_OF_COLLISION_ID = "KEY_OF_COLLISION_ID"
    const val KEY_OF_CURRENT_ASSIGNEE_NAME = "KEY_OF_CURRENT_ASSIGNEE_NAME"
    const val KEY_OF_CURRENT_ASSIGNEE_PHONE = "KEY_OF_CURRENT_ASSIGNEE_PHONE"
  }
}
