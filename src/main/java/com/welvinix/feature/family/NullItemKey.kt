package com.welvinix.feature.family

/** Default content type for [androidx.compose.foundation.lazy.items]: every entry gets a null type. */
internal val nullItemKey: (FamilyPerson) -> Nothing? = { null }
