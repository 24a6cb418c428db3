package com.welvinix.app

/** Default content type for list items: every item has none. */
object NoContentType : (Any) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(it: Any): Nothing? = null
}
