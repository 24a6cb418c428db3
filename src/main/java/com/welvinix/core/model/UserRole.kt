package com.welvinix.core.model

/** Role of a user account. */
enum class UserRole { PILOT, EXTERNAL_PILOT, CABIN_CREW, FAMILY }
