package unnamed

import com.brasaza.gaia.core.model.FlexLabel

/**
 * Supplies the choosable reasons for not repairing, each as an unselected FlexLabel with a
 * NOT_REPAIR_TYPE key. The type 0 entry comes last.
 */
object NotRepairLabels {
    /**
     * The custom getter builds a new list on every read, so changes to one returned list do not
     * show up in the next read.
     */
    val labels: List<FlexLabel>
        get() =
            ArrayList<FlexLabel>().also {
                it.add(FlexLabel("价格原因", false, "NOT_REPAIR_TYPE_1"))
                it.add(FlexLabel("回店保养", false, "NOT_REPAIR_TYPE_2"))
                it.add(FlexLabel("未受损，暂时不修", false, "NOT_REPAIR_TYPE_3"))
                it.add(FlexLabel("轻微剐蹭，暂时不修", false, "NOT_REPAIR_TYPE_4"))
                it.add(FlexLabel("仅车损评估", false, "NOT_REPAIR_TYPE_5"))
                it.add(FlexLabel("暂无零件", false, "NOT_REPAIR_TYPE_6"))
                it.add(FlexLabel("选择修理厂维修", false, "NOT_REPAIR_TYPE_7"))
                it.add(FlexLabel("其他", false, "NOT_REPAIR_TYPE_0"))
            }
}
