/*
 * Document kinds; comparisons pair the last of each per period.
 */
package com.welvinix.feature.payroll

enum class PayrollDocumentType { PAYSLIP, PREPAYROLL }
