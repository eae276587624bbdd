/*
 * Pairs an int message type code with the text reason for changing an alarm.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

@Keep
data class ChangeWarningTypeModel(
        var messageType:Int,//0:已转预警，1：不转预警
        var  updateAlarmReason:String//修改原因
)
