package com.welvinix.app

// Content type used when none is given: always null
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null puts every item in the same content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
