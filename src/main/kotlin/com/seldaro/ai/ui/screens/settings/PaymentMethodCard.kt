package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.policy.InvoiceSummary
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The payment on file as the invoices show it: the latest paid invoice's amount and date, or a
 * note that nothing has been paid yet.
 */
@Composable
fun PaymentMethodCard(invoices: List<InvoiceSummary>, modifier: Modifier = Modifier) {
    val lastPaid = invoices.filter { it.status.lowercase() in setOf("paid", "succeeded") }
        .maxByOrNull { it.paidAt.ifBlank { it.createdAt } }
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Payment method",
        titleTrailing = {
            StatusPill(if (lastPaid != null) "Active" else "None", if (lastPaid != null) AiStatus.Success else AiStatus.Neutral)
        },
    ) {
        Text(
            text = if (lastPaid != null) {
                "Last payment ${formatMoney(lastPaid.amount, lastPaid.currencyCode)} on " +
                    lastPaid.paidAt.ifBlank { lastPaid.createdAt }.take(10) + "."
            } else {
                "No payment on file. Upgrading your plan opens checkout in your browser."
            },
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}
