/*
 * Renders the billing area of Settings. A composable waits until the injected policy manager
 * reports a successful fetch. It then loads invoices again each time a retry counter changes, and
 * shows a loading, error, empty or list view. Each invoice row shows its number, a date caption,
 * an amount and a status pill. Amounts go through a currency exponent lookup and integer
 * minor-unit arithmetic, so the output does not depend on the device locale.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.policy.InvoiceSummary
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.math.roundToLong
import org.koin.compose.koinInject

/** Billing section for Settings: payment method card and invoice history. Renders
 *  nothing until the policy data has been fetched successfully. Invoices are reloaded
 *  when the user retries after a failed load. */
@Composable
fun BillingHistorySection(modifier: Modifier = Modifier) {
    val manager = koinInject<OrgPolicyManager>()
    val hasFetched by manager.hasFetchedSuccessfully.collectAsState()
    // Returning before any remember call means the state below exists only while the flag is true.
    // If the flag drops to false, that state is discarded, and a later true starts a fresh load.
    if (!hasFetched) return

    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var invoices by remember { mutableStateOf<List<InvoiceSummary>>(emptyList()) }
    // The counter exists only as a LaunchedEffect key. Bumping it from the retry button cancels
    // the running effect and starts it again.
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(hasFetched, reload) {
        // Both flags are reset at the start so that a retry shows the spinner instead of the old
        // banner.
        loading = true
        error = null
        // A failure leaves the previous invoice list in place. PaymentMethodCard and the count
        // pill still read that list.
        manager.fetchInvoices()
            .onSuccess { invoices = it; loading = false }
            .onFailure { error = it.message ?: "Failed to load invoices"; loading = false }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        SectionLabel("Billing")
        PaymentMethodCard(invoices)
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            title = "Billing history",
            titleTrailing = {
                if (invoices.isNotEmpty()) {
                    StatusPill(invoices.size.toString(), AiStatus.Neutral)
                }
            },
        ) {
            if (loading) {
                LoadingState(label = "Loading invoices…")
            } else if (error != null) {
                // The stored exception message is never shown here. Only the non-null check
                // matters, and the banner text is fixed.
                ErrorBanner("Couldn't load billing history.", onRetry = { reload++ })
            } else if (invoices.isEmpty()) {
                Text(
                    "No invoices yet. Paid invoices appear here once your workspace has a billing history.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Dividers go only between rows: index 0 gets none, so n invoices give n - 1
                    // dividers.
                    invoices.forEachIndexed { i, inv ->
                        if (i > 0) HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        InvoiceRow(inv)
                    }
                }
            }
        }
    }
}

@Composable
private fun InvoiceRow(inv: InvoiceSummary) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Text(
                inv.invoiceNumber.ifBlank { "Invoice" },
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
            // Only the first ten characters of each timestamp string are kept. A range needs both
            // ends, otherwise the creation time is used alone. If that is also blank, the caption
            // is left out.
            val period = when {
                inv.periodStart.isNotBlank() && inv.periodEnd.isNotBlank() ->
                    "${inv.periodStart.take(10)} → ${inv.periodEnd.take(10)}"
                inv.createdAt.isNotBlank() -> inv.createdAt.take(10)
                else -> ""
            }
            if (period.isNotBlank()) {
                Text(period, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(formatMoney(inv.amount, inv.currencyCode), style = AiTheme.type.numeric, color = AiTheme.colors.textPrimary)
            // A blank status is shown as a dash. The tone lookup still receives the raw status,
            // and a blank value falls through to Neutral.
            StatusPill(inv.status.ifBlank { "—" }.lowercase(), invoiceStatusTone(inv.status))
        }
    }
}

/**
 * Matching ignores case because the status is lowercased first. Any value not listed, including
 * blank, maps to Neutral.
 */
private fun invoiceStatusTone(status: String): AiStatus = when (status.lowercase()) {
    "paid", "succeeded" -> AiStatus.Success
    "failed", "uncollectible", "void" -> AiStatus.Danger
    "pending", "open", "draft" -> AiStatus.Warning
    else -> AiStatus.Neutral
}

// ISO-4217 minor-unit exponents. Default is 2 decimals.
private val ZERO_DECIMAL_CODES = setOf("BIF", "CLP", "DJF", "GNF", "ISK", "JPY", "KMF", "KRW", "PYG", "RWF", "UGX", "VND", "VUV", "XAF", "XOF", "XPF")
private val THREE_DECIMAL_CODES = setOf("BHD", "IQD", "JOD", "KWD", "LYD", "OMR", "TND")

/**
 * The code is trimmed and uppercased first, so " jpy" gives 0. CLF is the only four-decimal code,
 * and unknown or blank codes get 2.
 */
fun exponentFor(code: String): Int {
    val c = code.trim().uppercase()
    return when {
        c in ZERO_DECIMAL_CODES -> 0
        c in THREE_DECIMAL_CODES -> 3
        c == "CLF" -> 4
        else -> 2
    }
}

/** Locale-agnostic money formatting: the amount is taken as an integer count of minor units
 *  (times 10^exp for the currency's exponent) and split by it, e.g. "USD 12.34", "JPY 1200". */
fun formatMoney(amount: Double, code: String): String {
    // The amount is read in minor units, then split by 10^exp. With exp 2, 12.34 gives 1234 and
    // prints "12.34"; with exp 0, 1200 yen stays 1200.
    val exp = exponentFor(code)
    var div = 1L
    repeat(exp) { div *= 10L }
    // The amount is scaled, then rounded: 12.345 USD becomes 1234.5, which rounds to 1235 and
    // prints "12.35". A NaN amount makes roundToLong throw.
    val minor = (amount * div).roundToLong()
    val neg = minor < 0
    // The sign is split off so that the division and remainder below work on a non-negative value.
    // For example, -1234 prints as "-12.34".
    val abs = if (neg) -minor else minor
    val sign = if (neg) "-" else ""
    // The fraction is left-padded to exp digits: with exp 3, 5 minor units print as "0.005".
    val formatted = if (exp == 0) "$sign$abs"
    else "$sign${abs / div}.${(abs % div).toString().padStart(exp, '0')}"
    // The currency code is printed as given, untrimmed, before the number. A blank code leaves the
    // number alone.
    return if (code.isBlank()) formatted else "$code $formatted"
}
