/*
 * Error with a fixed message saying the legacy copy was kept and automatic publication is paused.
 */
package com.welvinix.core.data.sync

class LegacyAccountUploadRequiresMigration : IllegalStateException(
    "Legacy account copy preserved; automatic publication is paused",
)
