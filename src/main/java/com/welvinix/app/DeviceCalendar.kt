package com.welvinix.app

/**
 * A calendar on the device.
 *
 * @property id the calendar id
 * @property name the calendar name
 * @property account the account the calendar belongs to
 */
data class DeviceCalendar(val id: Long, val name: String, val account: String)
