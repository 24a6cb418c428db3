package com.welvinix.feature.logbook

// Default content type for items(): every field shares the same (null) type.
object LogbookFieldNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all fields in one reuse pool.
     */
    public override fun invoke(it: Any?): Nothing? = null
}
