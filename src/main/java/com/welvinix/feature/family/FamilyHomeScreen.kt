package com.welvinix.feature.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.FamilyHomeCalculator
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * When the crew member is at home over the next two months, worked out from the shared calendar.
 */
@Composable
fun FamilyHomeScreen(events: List<CalendarEvent>) {
    val today = LocalDate.now()
    val periods = remember(events, today) { FamilyHomeCalculator.calculate(events, today) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.home_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when {
            events.isEmpty() -> item { Text(stringResource(R.string.home_empty)) }
            periods.isEmpty() -> item { Text(stringResource(R.string.home_none)) }
            else -> {
                item {
                    Text(stringResource(R.string.home_briefing), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.home_briefing_values, periods.size))
                }
                items(periods, key = { it.start.toString() }) { period ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                if (period.start <= today) stringResource(R.string.home_now)
                                else stringResource(R.string.home_returns, period.start.toString()),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                stringResource(
                                    R.string.home_days,
                                    ChronoUnit.DAYS.between(period.start, period.endInclusive) + 1,
                                ),
                            )
                            period.returnClock?.let { Text(stringResource(R.string.home_clock, it)) }
                            Text(period.reason, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
