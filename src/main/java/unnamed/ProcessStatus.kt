package unnamed

/** 刮擦补贴任务状态：与其他补贴共用同一组状态 */
typealias ProcessStatus = SubsidyAuditStatus
