/*
 * Exercises PayrollController on a fresh database. Each test opens the database, builds the
 * controller and starts its observe loop on a background scope. The after-test step cancels that
 * loop before closing the database. Generated PDFs go through select, whose detection lands in
 * state.review. save stores it, and the saved list comes back asynchronously in state.items for
 * comparePayroll. One test calls PayrollDetector.detect directly on plain text to check English
 * number formats.
 */
package com.welvinix.app

import android.app.Application
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.feature.payroll.PayrollDetector
import com.welvinix.feature.payroll.PayrollDocumentType
import com.welvinix.feature.payroll.PayrollState
import com.welvinix.feature.payroll.comparePayroll
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayrollControllerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var payroll: PayrollController
    /**
     * Has its own Job so close can cancel just the observe coroutine and wait for it. The Default
     * dispatcher keeps it off the runBlocking thread the tests run on.
     */
    private val observing = CoroutineScope(Dispatchers.Default + Job())

    @Before
    fun open() {
        database = MiPrograDatabase.create(context)
        // As MainState builds and starts it.
        payroll = PayrollController(context, database)
        observing.launch { payroll.observe() }
    }

    @After
    fun close() {
        // Cancelled and joined first, so the observe coroutine is finished before the database
        // under it is closed.
        runBlocking { observing.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    /**
     * Suspends until the state flow emits a matching value and fails after 10 s. It is needed for
     * items, which arrive through observe, unlike review, which is read right after select.
     */
    private suspend fun state(predicate: (PayrollState) -> Boolean) = withTimeout(10_000) { payroll.state.first(predicate) }

    @Test
    fun aPayslipAndItsPrePayrollAreDetectedSavedAndCompared() = runBlocking {
        payroll.select(
            pickedPdf(
                context,
                "payslip.pdf",
                "NÓMINA   Periodo: 01/2025",
                "Trabajador: Ana García López      Fecha: 31/01/2025",
                "TOTAL DEVENGADO                   4.250,00",
                "Contingencias comunes 4,70%         199,75",
                "IRPF 18,00%                         765,00",
                "LÍQUIDO A PERCIBIR                3.285,25",
            ),
            PayrollDocumentType.PAYSLIP,
        )
        // Read straight from state.value, so detection has finished by the time select returns.
        val payslip = requireNotNull(payroll.state.value.review)
        assertEquals(PayrollDocumentType.PAYSLIP, payslip.type)
        assertEquals("2025-01", payslip.period)
        // Spanish amounts use a dot for thousands and a comma for decimals, so "4.250,00" must
        // become 4250.00. The list order is gross, net, income tax, social security.
        assertEquals(listOf("4250.00", "3285.25", "765.00", "199.75"), listOf(payslip.gross, payslip.net, payslip.incomeTax, payslip.socialSecurity).map { it?.toPlainString() })
        payroll.save()

        payroll.select(
            pickedPdf(
                context,
                "prepayroll.pdf",
                "PRE-NÓMINA  2025-01",
                "Total devengado    4.300,00",
                "Seguridad social     202,10",
                "IRPF                 774,00",
                "Líquido a percibir 3.323,90",
            ),
            PayrollDocumentType.PREPAYROLL,
        )
        assertEquals("3323.90", payroll.state.value.review?.net?.toPlainString())
        payroll.save()

        // Waits until both saved documents have come back through the observe loop.
        val items = state { it.items.size == 2 }.items
        assertFalse(payroll.state.value.failed)
        val comparison = comparePayroll(items.map { it.detection }).single()
        assertEquals("2025-01", comparison.period)
        // The differences are payslip minus pre-payroll: net 3285.25 − 3323.90 = −38.65 and gross
        // 4250.00 − 4300.00 = −50.00.
        assertEquals(BigDecimal("-38.65"), comparison.netDifference)
        assertEquals(BigDecimal("-50.00"), comparison.grossDifference)
    }

    @Test
    fun englishAmountsKeepTheirThousands() {
        val detection = PayrollDetector.detect(
            "Pay period 2025-02\nGross pay 5,120.40\nIncome tax 1,024.08\nSocial security 240.66\nNet pay 3,855.66",
            PayrollDocumentType.PAYSLIP,
        )
        // Here the comma is the thousands separator and the dot the decimal, so "5,120.40" must
        // become 5120.40 rather than 5.12.
        assertEquals(listOf("5120.40", "3855.66", "1024.08", "240.66"), listOf(detection.gross, detection.net, detection.incomeTax, detection.socialSecurity).map { it?.toPlainString() })
        assertEquals("2025-02", detection.period)
    }

    @Test
    fun aFileThatIsNotADocumentFailsAndKeepsNoReview() = runBlocking {
        // The bytes start like a PDF header but are no document, so reading them fails.
        payroll.select(pickedFile(context, "broken.pdf", "%PDF-1.4 not really".toByteArray()), PayrollDocumentType.PAYSLIP)
        assertEquals(true, payroll.state.value.failed)
        assertEquals(null, payroll.state.value.review)
        // busy is also cleared after a failure, not only after a success.
        assertFalse(payroll.state.value.busy)
    }
}
