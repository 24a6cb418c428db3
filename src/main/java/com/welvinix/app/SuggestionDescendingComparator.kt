package com.welvinix.app

/** Orders entries by descending count. */
class SuggestionDescendingComparator<T> : Comparator<Map.Entry<T, Int>> {
    /**
     * Arguments are swapped for descending order; equal counts compare as zero.
     */
    override fun compare(o1: Map.Entry<T, Int>, o2: Map.Entry<T, Int>): Int = o2.value.compareTo(o1.value)
}
