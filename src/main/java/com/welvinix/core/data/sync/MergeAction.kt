/*
 * Lists the possible outcomes of reconciling a remote record with local state.
 */
package com.welvinix.core.data.sync

enum class MergeAction {
    APPLY_REMOTE,
    KEEP_LOCAL,
    ACKNOWLEDGE_IDENTICAL,
    CONFLICT
}
