/*
 * Closed set of eight personal document kinds, ordinals following declaration order.
 */
package com.welvinix.feature.documents

enum class PersonalDocumentKind { MEDICAL, PILOT_LICENSE, REVALIDATION, TRI_TRE_SFI_SFE, PASSPORT, VISA, NATIONAL_ID, OTHER }
