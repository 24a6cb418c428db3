package com.welvinix.feature.payroll

// List key of a saved payroll document; the prefix keeps it apart from payrollComparisonKey.
internal val itemKey: (PayrollItem) -> Any = { "item:" + it.id }
