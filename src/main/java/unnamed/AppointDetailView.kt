/*
 * Fills an appointment detail screen from an AppointDetail and a list of subsidy records, working
 * on an already-inflated root view that it looks children up in by id. bindDetail sets the header,
 * vehicle and booking lines and the maintenance block, and bindSubsidyRecords rebuilds the subsidy
 * rows. Both can be called again on the same view, since each branch sets visibility explicitly
 * both ways. The VIN and phone icon callbacks are kept in fields and read only when an icon is
 * clicked, so the setters can run before or after bindDetail.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.AppointDetail
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.appointment.model.MaintainState
import com.brasaza.gaia.core.extension.KListDialogExt
import com.brasaza.gaia.core.model.SubsidyRecord
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.core.widget.VinTxtLineView
import com.brasaza.gaia.step_subsidy.adapter.StepSubsidyInfoAdapter
import android.view.LayoutInflater
import unnamed.StringUtils.valueOrFallback
import unnamed.DateUtils.isoToDisplayDateTime

class AppointDetailView(val view: View) {

    /**
     * Read at click time rather than at bind time, so replacing it later takes effect without
     * rebinding.
     */
    private var vinClickListener: ((String?) -> Unit)? = null
    private var phoneClickListener: ((String?) -> Unit)? = null
    /**
     * The clipboard service is fetched only on the first successful VIN copy, not when the view is
     * built.
     */
    private val clipboardLazy = lazy { view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    private val clipboard: ClipboardManager get() = clipboardLazy.value

    @SuppressLint("SetTextI18n")
    fun bindDetail(detail: AppointDetail?) {
        // Hidden when the alliance name is null or empty, so the prefixed label never shows with a
        // missing name.
        view.findViewById<TextView>(R.id.tv_allied_shop).apply {
            visibility = if(detail?.allianceOrgName.isNullOrEmpty()) View.GONE else View.VISIBLE
        }.text = "联盟店：${detail?.allianceOrgName}"

        // The colour comes from both the state and the maintenance value, and the ARRIVED check
        // below then overrides it.
        view.findViewById<TextView>(R.id.tv_order_state).setTextColor(
            ContextCompat.getColor(
                view.context,
                AppointStateColors.getStateColor(detail?.state, detail?.maintenanceInfos?.maintenance)
            )
        )
        // This must run after the colour lookup above, or that lookup would replace the fixed
        // arrived colour.
        if (detail?.state == AppointState.ARRIVED.value) {
            view.findViewById<TextView>(R.id.tv_order_state)
                .setTextColor(ContextCompat.getColor(view.context, R.color.primary_c1))
        }
        view.findViewById<TextView>(R.id.tv_order_state).text = detail?.state
        view.findViewById<TextView>(R.id.tv_plant_num).text = detail?.vehicleInfos?.plateNumber ?: ""
        // The plate and state widths are measured with each TextView's own paint, so the name
        // limit below matches the fonts actually drawn.
        val plantNumWidth =
            view.findViewById<TextView>(R.id.tv_plant_num).paint
                .measureText(detail?.vehicleInfos?.plateNumber ?: "").toInt()
        val stateWidth =
            view.findViewById<TextView>(R.id.tv_order_state).paint.measureText(detail?.state ?: "")
                .toInt()
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screenWidth: Int = wm.defaultDisplay.width
        // Whatever width the plate and state leave is given to the name, less a fixed 64dp. With a
        // 1080px screen, a 300px plate, a 150px state and density 3 (64dp = 192px), the name gets
        // 1080 - 450 - 192 = 438px.
        val maxWidth = screenWidth - (plantNumWidth + stateWidth)
        view.findViewById<TextView>(R.id.tv_user_name).apply {
            val intValue = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                64f,
                view.context.resources.displayMetrics
            ).toInt()
            this.maxWidth = maxWidth - intValue
        }.text = detail?.name
        view.findViewById<PhoneTxtLineView>(R.id.item_phone).apply {
            this.setPhone(detail?.phone)
            // The lambda captures this binding's phone, so a click reports the number from the
            // last bindDetail call.
            setRightIconClickListener { phoneClickListener?.invoke(detail?.phone) }
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_vehicle_type).apply {
            this.setValueLines(false)
            // Null parts become empty strings and trim only strips the ends. Brand "A", a null
            // serial and type "C" give "A  C", keeping the inner double space.
            this.setContentOrDefault(buildString {
                append(detail?.vehicleInfos?.vehicleBrand ?: "")
                append(" ")
                append(detail?.vehicleInfos?.vehicleSerial ?: "")
                append(" ")
                append(detail?.vehicleInfos?.vehicleType ?: "")
            }.trim())
        }
        view.findViewById<VinTxtLineView>(R.id.item_vin).apply {
            this.setContent(detail?.vehicleInfos?.vin)
            setCopyClickListener {
                // Nothing is copied and no toast appears when the VIN is null or empty.
                if (!detail?.vehicleInfos?.vin.isNullOrEmpty()) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Label", detail?.vehicleInfos?.vin))
                    ToastHelper.show("复制成功")
                }
            }
            setRightIconClickListener { vinClickListener?.invoke(detail?.vehicleInfos?.vin) }
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_vehicle_color).apply {
            this.setContentOrDefault(detail?.vehicleInfos?.color)
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_hardware).apply {
            this.setContentOrDefault(detail?.vehicleInfos?.installStatus)
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_appoint_type).apply {
            this.setContentOrDefault(detail?.project)
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_order_time).apply {
            // A null creation time stays null, which leaves the fallback display to
            // setContentOrDefault.
            this.setContentOrDefault(detail?.creatTime?.isoToDisplayDateTime())
        }

        view.findViewById<SimpleTxtLineView>(R.id.item_appoint_time)
            .apply {
                this.setContentOrDefault(DateUtils.buildDateRange(detail?.bookingTimeBegin, detail?.bookingTimeEnd))
            }
        // The arrival time line is shown only in the ARRIVED state, but its content is still set
        // in every state.
        view.findViewById<SimpleTxtLineView>(R.id.item_arrive_time).apply {
            this.visibility =
                if (detail?.state == AppointState.ARRIVED.value) View.VISIBLE else View.GONE
        }.apply {
            this.setContentOrDefault(detail?.arriveTime?.isoToDisplayDateTime())
        }

        view.findViewById<SimpleTxtLineView>(R.id.item_mileage).apply {
            // A null mileage passes an empty string so the default shows. 1200 becomes "1200km".
            this.setContentOrDefault(
                if (detail?.orderMileage == null) "" else "${detail?.orderMileage}km"
            )
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_order_from).apply {
            this.setContentOrDefault(detail?.source)
        }

        // The whole maintenance block exists only for arrived appointments, and every other state
        // hides it.
        if (detail?.state == AppointState.ARRIVED.value) {
            view.findViewById<View>(R.id.ll_maintain_info).apply {
                visibility = View.VISIBLE
            }.apply {
                this.findViewById<SimpleTxtLineView>(R.id.item_has_maintain).apply {
                    this.setContentOrDefault(detail?.maintenanceInfos?.maintenance)
                }.also {
                    // The amount, image label and image list appear only when maintenance equals
                    // MAINTAINED and the audit state is non-empty. The else branch hides all three
                    // again, so a rebind doesn't leave stale rows visible.
                    if (detail?.maintenanceInfos?.maintenance == MaintainState.MAINTAINED.value &&
                        !detail?.auditState.isNullOrEmpty()
                    ) {
                        findViewById<SimpleTxtLineView>(R.id.item_maintain_amount).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<SimpleTxtLineView>(R.id.item_maintain_img).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<RecyclerView>(R.id.recycler_view_img).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<SimpleTxtLineView>(R.id.item_maintain_amount).apply {
                            // If the rounding helper returns null, an empty string is passed so
                            // the default content is shown.
                            this.setContentOrDefault(NumberUtils.roundToString(detail?.maintenanceInfos?.price) ?: "")
                        }
                        findViewById<RecyclerView>(R.id.recycler_view_img).apply {
                            // A new adapter is made on each bind, so no images from an earlier
                            // detail carry over.
                            val commonImgAdapter = CommonImgAdapter()
                            // Each evidence path becomes a CommonImg that takes the record-wide
                            // authType from maintenanceInfos, so every image shares one auth type.
                            val data: ArrayList<CommonImg>? =
                                (detail?.maintenanceInfos?.evidence?.map { path ->
                                    CommonImg(
                                        url = valueOrFallback(path, "")!!,
                                        authType = detail.maintenanceInfos!!.authType
                                    )
                                }) as? ArrayList<CommonImg>

                            // 设置图片点击监听事件
                            commonImgAdapter.setOnItemClickListener { _, _, position ->
                                // 通过 commonImgAdapter.data 获取数据源并进行类型转换
                                val clickedItem =
                                    commonImgAdapter.data[position] as CommonImg // 将数据转换为 CommonImg 类型
                                // The tapped CommonImg is passed to the preview screen as it is.
                                PhotoPreviewActivity.start(
                                    view.context,
                                    clickedItem
                                )
                            }

                            // The data is set before the adapter is attached, so the list's first
                            // layout already has it.
                            commonImgAdapter.setNewData(data)
                            this.adapter = commonImgAdapter
                        }

                    } else {
                        findViewById<SimpleTxtLineView>(R.id.item_maintain_amount).apply {
                            visibility = View.GONE
                        }
                        findViewById<SimpleTxtLineView>(R.id.item_maintain_img).apply {
                            visibility = View.GONE
                        }
                        findViewById<RecyclerView>(R.id.recycler_view_img).apply {
                            visibility = View.GONE
                        }
                    }

                }

            }
        } else {
            // Non-arrived states hide only the container, so the child rows keep whatever
            // visibility an earlier bind gave them.
            view.findViewById<View>(R.id.ll_maintain_info).apply {
                visibility = View.GONE
            }
        }
    }

    // 绑定补贴信息
    fun bindSubsidyRecords(stepSubsidyInfoList: ArrayList<SubsidyRecord>?) {
        //隐藏进阶补贴信息部分
        if (stepSubsidyInfoList.isNullOrEmpty()) {
            // A null or empty list hides the container and leaves any earlier rows inside it as
            // they were.
            view.findViewById<LinearLayout>(R.id.container_step_subsidy_info).apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.container_step_subsidy_info).run {
                visibility = View.VISIBLE
                // The first child is kept and all later ones are removed, so rebinding replaces
                // the old rows instead of adding to them.
                removeViews(1, childCount - 1)
                // One inflated row is added per record, in list order, after the kept first child.
                stepSubsidyInfoList.forEach {
                    view.findViewById<LinearLayout>(R.id.container_step_subsidy_info).addView(
                        LayoutInflater.from(view.context)
                            .inflate(R.layout.view_stem_subsidy_info, null).apply {
                                findViewById<TextView>(R.id.tv_of_days).apply {
                                    // A null record time gives null here, and toString turns that
                                    // into the text "null".
                                    this.text = it.recordTtime?.isoToDisplayDateTime().toString()
                                }
                                findViewById<TextView>(R.id.tv_touch_event).apply {
                                    val event = it.event
                                    // The event label is chosen by RescueTextHelper from the raw
                                    // event value.
                                    this.text = RescueTextHelper.getStatusLabel(event)
                                }
                                findViewById<ImageView>(R.id.img_install_hardware).apply {
                                    this.setImageResource(
                                        if (it.install) R.mipmap.ic_install_hard_ware else R.mipmap.ic_no_install_hard_ware
                                    )
                                }
                                // A service counts only when subsidyInfos is non-null and has at
                                // least one entry. The tips icon below uses the same test.
                                val hasService =
                                    it.subsidyInfos != null && it.subsidyInfos?.isNotEmpty() == true
                                findViewById<ImageView>(R.id.img_step_service).apply {
                                    this.setImageResource(if (hasService) R.mipmap.ic_had_service else R.mipmap.ic_no_service)
                                }
                                findViewById<ImageView>(R.id.img_tips).apply {
                                    this.visibility =
                                        if (it.subsidyInfos?.isNotEmpty() == true) View.VISIBLE else View.GONE
                                }
                                // 每条记录单独防抖，两次点击间隔需超过 1 秒
                                var lastClickTime = 0L
                                // lastClickTime belongs to this row alone, so a double tap is
                                // dropped per row. The first tap always passes because the stored
                                // time starts at 0.
                                setOnClickListener { v ->
                                    if (System.currentTimeMillis() - lastClickTime > 1000L) {
                                        lastClickTime = System.currentTimeMillis()
                                        val list = it.subsidyInfos
                                        // A dialog opens only for a non-empty list. Otherwise the
                                        // click does nothing beyond updating the timestamp.
                                        if (list?.isNotEmpty() == true) {
                                            val subsidyInfoAdapter = StepSubsidyInfoAdapter()
                                            KListDialogExt.createAndShow(
                                                v.context,
                                                subsidyInfoAdapter
                                            ) {
                                                // The list is read when the click happens, not when
                                                // the row was built.
                                                items = list
                                                positiveText = "确定"
                                            }
                                        }
                                    }
                                }
                            })
                }
            }
        }
    }

    /**
     * Returns this so both listener setters can be chained after the constructor.
     */
    fun setVinClickListener(vinClick: (String?) -> Unit): AppointDetailView {
        this.vinClickListener = vinClick
        return this
    }

    /**
     * The callback gets the phone captured at bind time, which may be null.
     */
    fun setPhoneClickListener(phoneClick: (String?) -> Unit): AppointDetailView {
        this.phoneClickListener = phoneClick
        return this
    }

}
