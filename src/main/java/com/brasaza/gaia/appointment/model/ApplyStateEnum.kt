/*
 * Pairs each review state with an integer code and a Chinese display label.
 */
package com.brasaza.gaia.appointment.model

enum class ApplyStateEnum(val code:Int,val value:String) {
    RUNNING(0,"审核中"),SUCCESS(1,"审核通过"),FAILURE(2,"审核失败")
}
