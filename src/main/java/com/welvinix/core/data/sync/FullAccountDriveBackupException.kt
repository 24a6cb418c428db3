/*
 * Unchecked exception whose message is the given reason prefixed with "full-account-drive/".
 */
package com.welvinix.core.data.sync

class FullAccountDriveBackupException internal constructor(reason: String) :
    RuntimeException("full-account-drive/$reason")
