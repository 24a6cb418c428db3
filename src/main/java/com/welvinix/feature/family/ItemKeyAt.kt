package com.welvinix.feature.family

/** Maps a list index to the key of the entry at that index. */
internal fun itemKeyAt(
    key: (FamilyPerson) -> Any,
    items: List<FamilyPerson>,
): (Int) -> Any = { index -> key(items[index]) }
