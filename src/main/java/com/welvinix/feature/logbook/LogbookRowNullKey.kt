package com.welvinix.feature.logbook

// Default content type for items(): every row shares the same (null) type.
object LogbookRowNullKey : (Any?) -> Nothing? {
    /**
     * Null for every row puts all rows in one reuse pool.
     */
    public override fun invoke(it: Any?): Nothing? = null
}
