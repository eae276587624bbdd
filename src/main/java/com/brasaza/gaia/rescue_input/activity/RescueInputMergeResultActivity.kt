/*
 * Shows the outcome of a rescue-input submit and offers where to go next. The title, message, clue
 * id and origin type are read lazily from the launch bundle. The origin type decides which buttons
 * appear and where Continue leads. The back arrow is hidden and the system Back press is ignored,
 * so the user can leave only through the buttons.
 */
package com.brasaza.gaia.rescue_input.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.rescue.RescueDetailActivity

import kotlinx.android.synthetic.main.activity_rescue_input_merge_result.*

class RescueInputMergeResultActivity : BaseActivity() {

    companion object {
        const val KEY_OF_CLUE_ID = "KEY_OF_CLUE_ID"
        const val KEY_OF_TITLE = "KEY_OF_TITLE"
        const val KEY_OF_MESSAGE = "KEY_OF_MESSAGE"
        const val KEY_OF_FROM_TYPE = "KEY_OF_FROM_TYPE"
    }

    private val title: String? by lazy { bundle.getString(KEY_OF_TITLE) }

    private val message: String? by lazy { bundle.getString(KEY_OF_MESSAGE) }

    // The sender stores the numeric clue id as a string. The value stays null if the key is absent
    // and is then passed on as null to the detail screen.
    private val clueId: String? by lazy { bundle.getString(KEY_OF_CLUE_ID) }

    private val fromType: Int by lazy { bundle.getInt(KEY_OF_FROM_TYPE, RescueInputActivity.FromType.Default.code) }

    override val layoutId get() = R.layout.activity_rescue_input_merge_result

    override fun initView() {
        super.initView()
        toolbarConfig.title = title
        toolbarConfig.backVisible = false
        toolbarConfig.refresh()

        tv_result.text = message

        // Opens the detail screen without finishing this one, so returning from the detail lands
        // here again.
        btn_go_detail.setOnClickListener {
            val b = Bundle()
            b.putString("BUNDLE_KEY_OF_COLLISION_ID", clueId)
            val intent = Intent(this@RescueInputMergeResultActivity, RescueDetailActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", b)
            startActivity(intent)
        }

        // Users who came from the SMS confirmation list do not get the Home button; every other
        // origin does.
        btn_back.visibility = if (fromType != RescueInputActivity.FromType.RescueSMSConfirmList.code) View.VISIBLE else View.GONE
        btn_back.setOnClickListener {
            val intent = Intent(this@RescueInputMergeResultActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        // The label and the target depend on the same origin check. SMS-list users return to
        // RescueConfirmSMSActivity, and everyone else starts a fresh RescueInputActivity with a
        // null argument. Both paths finish this screen.
        btn_continue.text = if (fromType == RescueInputActivity.FromType.RescueSMSConfirmList.code) "继续确认" else "继续录入"
        btn_continue.setOnClickListener {
            if (fromType == RescueInputActivity.FromType.RescueSMSConfirmList.code) {
                val intent = Intent(this@RescueInputMergeResultActivity, RescueConfirmSMSActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                RescueInputActivity.launch(this@RescueInputMergeResultActivity, null)
                finish()
            }
        }
    }

    // An empty override means the system Back press never closes this screen.
    override fun onBackPressed() {
    }
}
