/*
 * Device operating system, which BackupPolicy uses to choose the backup destination.
 */
package com.welvinix.core.model.contracts

enum class DevicePlatform { IOS, ANDROID }
