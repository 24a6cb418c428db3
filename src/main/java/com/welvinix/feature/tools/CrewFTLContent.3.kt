package com.welvinix.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Lets the user pick one FTL combination from a list of choices.

@Composable
private fun FTLCombinationPicker(
    selected: String,
    choices: List<Pair<String, Int>>,
    onChange: (String) -> Unit,
) {
    Text(
        text = stringResource(R.string.ftl_combination_question),
        fontWeight = FontWeight.SemiBold,
    )
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        choices.forEach { (code, labelRes) ->
            TextButton(onClick = { onChange(code) }) {
                // A check mark is the only sign of selection; if selected matches no code, nothing
                // is marked, and duplicate codes are all marked.
                val prefix = if (selected == code) "\u2713 " else ""
                Text(text = prefix + stringResource(labelRes))
            }
        }
    }
}
