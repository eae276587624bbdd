/*
 * Turns a nullable vehicle detail model into yes/no display states, and maps subsidy icon keys to
 * image resources. Every check returns false for a null model, so callers need no null guard.
 */
package unnamed

import com.brasaza.gaia.R
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel

/**
 * 车辆详情辅助类 - 封装状态判断逻辑
 */
object VehicleDetailHelper {

    /**
     * 是否可编辑
     */
    fun isEditable(model: SearchVehicleDetailModel?): Boolean {
        if (model == null) return false
        // canEdit is nullable, and null counts as not editable, the same as false.
        return model.canEdit == true
    }

    /**
     * 是否锁定且无车牌号
     */
    fun isLockedWithPlate(model: SearchVehicleDetailModel?): Boolean {
        if (model == null) return false
        // A null canEdit gives false here as well. Only an explicit false together with a null,
        // empty or blank plate number returns true.
        return model.canEdit == false && model.plateNumber.isNullOrBlank()
    }

    /**
     * 是否已安装
     */
    fun isInstalled(model: SearchVehicleDetailModel?): Boolean {
        if (model == null) return false
        // Only an exact match with the installed status text counts. Null or any other value
        // returns false.
        return model.installStatus == "已安装"
    }

    fun getSubsidyIconRes(iconKey: String?): Int {
        // YCWY and YCWYB share one icon. A null or unknown key gives 0, which callers must treat
        // as no icon.
        return when (iconKey) {
            InsuranceType.WXWY.key -> R.mipmap.ic_subsidy_type_wxwy
            InsuranceType.TRAVEL_SUBSIDY.key -> R.mipmap.ic_subsidy_type_travel
            InsuranceType.YCWY.key -> R.mipmap.ic_subsidy_type_ycwy
            InsuranceType.CCWY.key -> R.mipmap.ic_subsidy_type_ccwy
            InsuranceType.GCWY.key -> R.mipmap.ic_subsidy_type_gcwy
            InsuranceType.QSWY.key -> R.mipmap.ic_subsidy_type_qswy
            InsuranceType.CXWY.key -> R.mipmap.ic_subsidy_type_cxwy
            InsuranceType.ZJWY.key -> R.mipmap.ic_subsidy_type_zjwy
            InsuranceType.LSCX.key -> R.mipmap.ic_subsidy_type_lscx
            InsuranceType.BJWY.key -> R.mipmap.ic_subsidy_type_bjwy
            InsuranceType.JKRYW.key -> R.mipmap.ic_subsidy_type_jkryw
            InsuranceType.CLFW.key -> R.mipmap.ic_subsidy_type_clfw
            InsuranceType.YCWYB.key -> R.mipmap.ic_subsidy_type_ycwy
            InsuranceType.JCYW.key -> R.mipmap.ic_subsidy_type_jcyw
            InsuranceType.LTWY.key -> R.mipmap.ic_subsidy_type_ltwy
            InsuranceType.SXX.key -> R.mipmap.ic_subsidy_type_sxx
            else -> 0
        }
    }

    /**
     * 是否有有效数据
     */
    fun hasDetail(model: SearchVehicleDetailModel?): Boolean {
        return model != null
    }
}
