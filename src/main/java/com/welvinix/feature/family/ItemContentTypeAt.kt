package com.welvinix.feature.family

/** Maps a list index to the content type of the entry at that index. */
internal fun itemContentTypeAt(
    contentType: (FamilyPerson) -> Any?,
    items: List<FamilyPerson>,
): (Int) -> Any? = { index -> contentType(items[index]) }
