/*
 * Property reference to CalendarHistoryEntity.historyID, whose get casts its receiver to that
 * entity and returns historyID, throwing for any other receiver.
 */
package com.welvinix.app

import com.welvinix.core.data.local.CalendarHistoryEntity
import kotlin.jvm.internal.PropertyReference1Impl

private object HistoryIdProperty : PropertyReference1Impl(
    CalendarHistoryEntity::class.java,
    "historyID",
    "getHistoryID()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as CalendarHistoryEntity).historyID
}
