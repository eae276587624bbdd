/*
 * Binds each coupon to a list row, choosing texts, colours and images from its couponType (cash
 * back, discount or exchange) and verificateStatus. convert drops null items and items without a
 * type, writes the validity and issue-method lines itself, then calls one helper for each part of
 * the row. Each helper writes only its own views, so the order of the calls does not change the
 * result. Any status other than available switches the row to its grey or disabled variants. Where
 * a branch matches no known code, the affected views are not written in that bind.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchCouponModel

import kotlin.jvm.internal.Ref

import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils.convertDateFormat
import unnamed.StringUtils.dashIfBlank
import unnamed.NumberUtils.formatDecimal
import unnamed.SpanUtils.setSpanText

/*
 * 个人优惠券列表
 */
class SearchPersonCouponAdapter :
    GaiaBaseQuickAdapter<SearchCouponModel?, BaseViewHolder>(R.layout.view_search_person_coupon_item) {

    /**
     * Codes compared against couponType and verificateStatus. AVAILABLE is the "--" placeholder
     * used for missing values, not the available status code.
     */
    companion object {
        private const val COUPON_TYPE_CASH_BACK = 1
        private const val COUPON_TYPE_DISCOUNT = 2
        private const val COUPON_TYPE_EXCHANGE = 3
        private const val STATUS_AVAILABLE = 1
        private const val STATUS_VERIFICATED = 2
        private const val STATUS_EXPIRED = 3
        private const val STATUS_CANCEL = 4
        private const val AVAILABLE = "--"
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchCouponModel?) {
        if (item == null) return
        // Items with a null couponType return here, before any view is written.
        val couponType = item.couponType ?: return

        // 1. 设置背景
        setCouponBackground(helper, item)
        
        // 2. 绑定基础信息
        bindCouponName(helper, item)

        // 有效期
        val tv_time = helper.getView<TextView>(R.id.tv_time)
        // Each end is formatted as yyyy.MM.dd, or "--" when null. When both ends are null the line
        // reads 有效期：----- (two dashes, the separator, then two dashes).
        tv_time?.text = "有效期：${item.useValidTime?.let { it.convertDateFormat(to = "yyyy.MM.dd") } ?: "--"}" +
                "-${item.useInvalidTime?.let { it.convertDateFormat(to = "yyyy.MM.dd") } ?: "--"}"

        // 发放方式
        val tv_coupon_push_type = helper.getView<TextView>(R.id.tv_coupon_push_type)
        tv_coupon_push_type?.text = "发放方式：${item.activityType.dashIfBlank()}"

        // 3. 绑定折扣信息
        bindDiscount(helper, item)
        
        // 4. 绑定验证状态图标
        bindVerificationIcon(helper, item)
        
        // 5. 绑定支付信息
        bindPayInfo(helper, item)
        
        // 6. 绑定优惠券类型图标
        bindCouponTypeIcon(helper, item)
        
        // 7. 绑定店铺信息
        bindShopInfo(helper, item)
    }

    /**
     * 设置优惠券背景
     */
    private fun setCouponBackground(helper: BaseViewHolder, item: SearchCouponModel) {
        // Status is checked first, so a coupon that is not available gets the disabled background
        // whatever its type. Only available coupons reach the type branches.
        when {
            item.verificateStatus != STATUS_AVAILABLE -> {
                // 非可用状态，背景置灰
                helper.getView<ConstraintLayout>(R.id.cl_bg)?.setBackgroundResource(R.mipmap.bg_coupon_disable)
            }
            // An available coupon whose type is none of the three codes matches no inner branch,
            // and its background is not set in this bind.
            item.couponType != COUPON_TYPE_CASH_BACK -> {
                // 非返现券时，按折扣券、兑换券设置背景
                when (item.couponType) {
                    COUPON_TYPE_DISCOUNT -> helper.getView<ConstraintLayout>(R.id.cl_bg)
                        ?.setBackgroundResource(R.mipmap.bg_coupon_discount)
                    COUPON_TYPE_EXCHANGE -> helper.getView<ConstraintLayout>(R.id.cl_bg)
                        ?.setBackgroundResource(R.mipmap.bg_coupon_exchange)
                }
            }
            else -> {
                // 返现券背景
                helper.getView<ConstraintLayout>(R.id.cl_bg)?.setBackgroundResource(R.mipmap.bg_coupon_cash_back)
            }
        }
    }

    /**
     * 绑定优惠券名称
     */
    private fun bindCouponName(helper: BaseViewHolder, item: SearchCouponModel) {
        helper.getView<TextView>(R.id.tv_coupon_name)?.text = item.couponName.dashIfBlank()

        // 设置名称颜色
        when {
            // Only the available status gets font_g1. Every other value, including the
            // verificated, expired and cancelled statuses, gets the lighter font_g4.
            item.verificateStatus != STATUS_AVAILABLE -> {
                // 非可用状态，名称置灰
                helper.getView<TextView>(R.id.tv_coupon_name)?.setTextColor(ContextCompat.getColor(
                    mContext,
                    R.color.font_g4
                ))
            }
            else -> {
                // 可用状态，名称为深色
                helper.getView<TextView>(R.id.tv_coupon_name)?.setTextColor(ContextCompat.getColor(
                    mContext,
                    R.color.font_g1
                ))
            }
        }
    }

    /**
     * 绑定折扣信息
     */
    private fun bindDiscount(helper: BaseViewHolder, item: SearchCouponModel) {
        val titleView = helper.getView<TextView>(R.id.tv_org_name)
        val subTitleView = helper.getView<TextView>(R.id.tv_coupon_type_name)

        // 折扣/金额数值，按长度决定字号
        val mainDiscountNumber = formatDecimal(item.discount) ?: AVAILABLE
        // The font size shrinks as the formatted number gets longer. A 3-character value gets 26,
        // an 8-character value 14, a 10-character value 12, and 13 or more characters 10.
        val spaceSize = when (mainDiscountNumber.length) {
            in 0..4 -> 26
            in 5..8 -> 14
            in 9..12 -> 12
            else -> 10
        }

        // 折扣以下文案，根据优惠券类型展示
        var subCouponName = AVAILABLE // 折扣以下文案
        // The unit is wrapped in a Ref that CouponTextSpanner reads when invoked. A type outside
        // the three codes keeps "--" as the unit and the subtitle.
        val unit = Ref.ObjectRef<String>().apply { element = AVAILABLE } // 单位
        // 默认灰色，可用时按优惠券类型设置颜色
        var discountMoneyTextColor = ContextCompat.getColor(mContext, R.color.font_g4)
        var subCouponNameTextColor = ContextCompat.getColor(mContext, R.color.font_g4)
        when (item.couponType) {
            // Cash back shows discount as the big number, with unit 元. The subtitle uses amount as
            // the threshold: an amount formatted as 100 gives 满100抵扣, and a null format gives
            // 满--抵扣.
            COUPON_TYPE_CASH_BACK -> {
                unit.element = "元"
                val number = formatDecimal(item.amount) ?: AVAILABLE
                subCouponName = "满${number}抵扣"
                if (item.verificateStatus == STATUS_AVAILABLE) {
                    discountMoneyTextColor = ContextCompat.getColor(mContext, R.color.red_3)
                    subCouponNameTextColor = ContextCompat.getColor(mContext, R.color.font_g3)
                }
            }
            // Discount coupons follow the same pattern with unit 折 and the subtitle 满{amount}使用.
            COUPON_TYPE_DISCOUNT -> {
                unit.element = "折"
                val number = formatDecimal(item.amount) ?: AVAILABLE
                subCouponName = "满${number}使用"
                if (item.verificateStatus == STATUS_AVAILABLE) {
                    discountMoneyTextColor = ContextCompat.getColor(mContext, R.color.orange_5)
                    subCouponNameTextColor = ContextCompat.getColor(mContext, R.color.font_g3)
                }
            }
            COUPON_TYPE_EXCHANGE -> {
                // A null measureUnit becomes an empty string, so the span ends with a lone space
                // after the number.
                unit.element = item.measureUnit ?: ""
                // For exchange coupons, the subtitle is the service name instead of a threshold.
                subCouponName = item.serviceName ?: AVAILABLE
                if (item.verificateStatus == STATUS_AVAILABLE) {
                    discountMoneyTextColor = ContextCompat.getColor(mContext, R.color.blue_6)
                    subCouponNameTextColor = ContextCompat.getColor(mContext, R.color.font_g3)
                }
            }
        }
        
        // 设置折扣文本和样式
        val spanner = CouponTextSpanner(mainDiscountNumber, spaceSize, unit)
        titleView.setSpanText(spanner)
        titleView.setTextColor(discountMoneyTextColor)
        
        // 设置子优惠券名称和颜色
        subTitleView.text = subCouponName
        subTitleView.setTextColor(subCouponNameTextColor)
    }

    /**
     * 绑定验证状态图标
     */
    private fun bindVerificationIcon(helper: BaseViewHolder, item: SearchCouponModel) {
        // The available status hides the icon. Statuses 2 to 4 show it with their own image. Any
        // other value leaves the icon's visibility and image as they were before this bind.
        when(item.verificateStatus){
            STATUS_AVAILABLE -> {
                // 可用-隐藏状态图标
                helper.getView<View>(R.id.ic_coupon_verification_status).visibility = View.GONE
            }
            STATUS_VERIFICATED -> {
                // 已核销
                helper.getView<View>(R.id.ic_coupon_verification_status).visibility = View.VISIBLE
                val ivSelect = helper.getView<ImageView>(R.id.ic_coupon_verification_status)
                ivSelect.setImageResource(R.mipmap.ic_coupon_verificate)

            }
            STATUS_EXPIRED -> {
                // 已失效
                helper.getView<View>(R.id.ic_coupon_verification_status).visibility = View.VISIBLE
                val ivSelect = helper.getView<ImageView>(R.id.ic_coupon_verification_status)
                ivSelect.setImageResource(R.mipmap.ic_coupon_expired)
            }
            STATUS_CANCEL -> {
                // 已作废
                helper.getView<View>(R.id.ic_coupon_verification_status).visibility = View.VISIBLE
                val ivSelect = helper.getView<ImageView>(R.id.ic_coupon_verification_status)
                ivSelect.setImageResource(R.mipmap.ic_coupon_cancel)
            }
        }
    }


    /**
     * 绑定优惠券类型图标
     */
    private fun bindCouponTypeIcon(helper: BaseViewHolder, item: SearchCouponModel) {
        val ivIcon = helper.getView<ImageView>(R.id.iv_coupon_type_img)
        
        // Each type uses its normal image when available and its _none variant otherwise. A type
        // outside the three codes leaves the image unchanged.
        when (item.couponType) {
            COUPON_TYPE_EXCHANGE -> {
                ivIcon?.setImageResource(
                    if (item.verificateStatus == STATUS_AVAILABLE) {
                        R.mipmap.ic_coupon_exchange
                    } else {
                        R.mipmap.ic_coupon_exchange_none
                    } 
                )
            }
            COUPON_TYPE_DISCOUNT -> {
                ivIcon?.setImageResource(
                    if (item.verificateStatus == STATUS_AVAILABLE) {
                        R.mipmap.ic_coupon_discount
                    } else {
                        R.mipmap.ic_coupon_discount_none
                    }
                    
                )
            }
            COUPON_TYPE_CASH_BACK -> {
                ivIcon?.setImageResource(
                    if (item.verificateStatus == STATUS_AVAILABLE) {
                        R.mipmap.ic_coupon_cash_back
                    } else {
                        R.mipmap.ic_coupon_cash_back_none
                    } 
                )
            }
        }
    }

    /**
     * 绑定支付信息
     */
    private fun bindPayInfo(helper: BaseViewHolder, item: SearchCouponModel) {
        // A null pay counts as not paid and hides both pay views.
        if (item.pay == true) {
            val iv_coupon_pay_icon = helper.getView<ImageView>(R.id.ic_coupon_pay_icon)
            iv_coupon_pay_icon?.visibility = View.VISIBLE
            // The pay icon uses the disabled image for any non-available status.
            if (item.verificateStatus != STATUS_AVAILABLE) {
                iv_coupon_pay_icon?.setImageResource(R.mipmap.ic_coupon_pay_disable)
            } else {
                iv_coupon_pay_icon?.setImageResource(R.mipmap.ic_coupon_pay)
            }
            // 付费
            val tv_is_pay = helper.getView<TextView>(R.id.tv_coupon_pay)
            tv_is_pay?.visibility = View.VISIBLE
            // A null price shows 付费--元. The builder wraps plain text with no spans added.
            tv_is_pay?.text = SpannableStringBuilder("付费${item.price ?: "--"}元")
        } else {
            val iv_coupon_pay_icon = helper.getView<ImageView>(R.id.ic_coupon_pay_icon)
            iv_coupon_pay_icon?.visibility = View.GONE
            // 非付费
            val tv_is_pay = helper.getView<TextView>(R.id.tv_coupon_pay)
            tv_is_pay?.visibility = View.GONE
        }
    }

    /**
     * 绑定店铺信息
     */
    private fun bindShopInfo(helper: BaseViewHolder, item: SearchCouponModel) {
        // A null orgName leaves the view empty, since TextView shows null as an empty string.
        helper.getView<TextView>(R.id.tv_coupon_source_shop)?.text = item.orgName
        // The width cap is recomputed on every bind from the current display width.
        adjustShopNameWidth(helper)

        // Available coupons colour the shop name and both tv_coupon_s views font_g4. All other
        // statuses use font_g5.
        if (item.verificateStatus == STATUS_AVAILABLE) {
            // 可用状态
            helper.getView<TextView>(R.id.tv_coupon_source_shop)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g4))
            helper.getView<TextView>(R.id.tv_coupon_s_1)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g4))
            helper.getView<TextView>(R.id.tv_coupon_s_2)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g4))
        } else {
            // 不可用-灰色

            helper.getView<TextView>(R.id.tv_coupon_source_shop)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g5))
            helper.getView<TextView>(R.id.tv_coupon_s_1)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g5))
            helper.getView<TextView>(R.id.tv_coupon_s_2)
                ?.setTextColor(ContextCompat.getColor(mContext, R.color.font_g5))
        }
    }

    /**
     * 调整店铺名称宽度
     */
    private fun adjustShopNameWidth(helper: BaseViewHolder) {
        // These dp values are converted to pixels using the display density, and each result is
        // truncated separately. At density 2 they give 108, 44 and 96 px, 248 in total, so a 1080
        // px wide display sets maxWidth to 832.
        val imageView = 54f
        val margin = 22f
        val whitePadding = 48f
        val imageViewWidth: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            imageView,
            mContext.resources.displayMetrics
        ).toInt()
        val marginWidth: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            margin,
            mContext.resources.displayMetrics
        ).toInt()
        val paddingWidth: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            whitePadding,
            mContext.resources.displayMetrics
        ).toInt()
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // This is the default display's full width, not the width the row is actually laid out in.
        val windowWidth = wm.defaultDisplay.width
        val maxTextWidth = windowWidth - imageViewWidth - marginWidth - paddingWidth

        helper.getView<TextView>(R.id.tv_coupon_source_shop)?.maxWidth = maxTextWidth
    }
}
