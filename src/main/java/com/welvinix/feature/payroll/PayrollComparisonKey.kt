package com.welvinix.feature.payroll

// List key of a comparison; the prefix keeps it apart from itemKey in the same list.
internal val payrollComparisonKey: (PayrollComparison) -> Any = { "cmp:" + it.period }
