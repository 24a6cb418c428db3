package com.welvinix.core.domain.tools

import java.time.Instant

/**
 * Result of resolving a local civil time to an instant.
 */
sealed interface FTLLocalResolution {
    data class Unique(val instant: Instant) : FTLLocalResolution

    /**
     * A local time that occurs twice, as when clocks fall back; both instants are kept.
     */
    data class Ambiguous(
        val earlier: Instant,
        val later: Instant
    ) : FTLLocalResolution

    /**
     * A local time skipped by a forward clock change.
     */
    data object Nonexistent : FTLLocalResolution
    data object InvalidInput : FTLLocalResolution
}
