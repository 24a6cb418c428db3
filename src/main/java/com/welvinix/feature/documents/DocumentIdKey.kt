package com.welvinix.feature.documents

// Stable key for personal document list items.
internal val documentIdKey: (PersonalDocumentItem) -> Any = { it.id }
