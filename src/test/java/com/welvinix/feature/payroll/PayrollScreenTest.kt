/*
 * Checks the payroll screen against a real database and PayrollController. The setup starts the
 * observer, reviews a payslip detection for 2025-01 and saves it. The test waits for items, then
 * checks the title, the final net line with the saved amount and the pair-missing notice. Teardown
 * cancels the observer before closing the database.
 */
package com.welvinix.feature.payroll

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.welvinix.app.PayrollController
import com.welvinix.core.data.local.MiPrograDatabase
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayrollScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var payroll: PayrollController
    private val work = CoroutineScope(Dispatchers.Default + Job())

    @Before
    fun savePayslip() = runBlocking {
        database = MiPrograDatabase.create(context)
        payroll = PayrollController(context, database)
        // Started before the save, so the stored payslip reaches payroll.state.
        work.launch { payroll.observe() }
        // A corrected review is saved as it stands.
        payroll.review(PayrollDetection(PayrollDocumentType.PAYSLIP, "2025-01", BigDecimal("4250.00"), BigDecimal("3285.25"), BigDecimal("765.00"), BigDecimal("199.75")))
        payroll.save()
    }

    @After
    fun close() {
        // The observer is cancelled and joined before the database closes.
        runBlocking { work.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    @Test
    fun thePayrollScreenShowsASavedPayslip() {
        composeRule.setContent {
            val state by payroll.state.collectAsState()
            PayrollScreen(state, {}, {}, payroll::review, {}, payroll::cancel)
        }
        composeRule.waitUntil(10_000) { payroll.state.value.items.isNotEmpty() }
        composeRule.onNodeWithText(context.getString(R.string.payroll_title)).assertExists()
        // The amount appears with its two decimals as stored, "3285.25".
        composeRule.onNodeWithText(context.getString(R.string.payroll_final_net, "3285.25")).performScrollTo().assertExists()
        // With only a payslip saved, the screen shows payroll_pair_missing.
        composeRule.onNodeWithText(context.getString(R.string.payroll_pair_missing)).performScrollTo().assertExists()
    }
}
