/*
 * Renders a dashboard card showing how reachable the AI providers are. It has a summary line with
 * a count and an indicator, an optional timeout banner, and one row per provider with an icon
 * chip, name, latency badge and status dot. ProvidersPanel merges the incoming health map with a
 * saved copy of the last non-empty one, derives online and total counts from that, and passes each
 * id's health and latency to ProviderRow. A separate timer effect raises a warning banner once a
 * check has run for ten seconds without the checking flag turning off.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// ---------------------------------------------------------------------------------------------
// Per-provider icon (glyph + color). No emoji — vector Material icons only.
// ---------------------------------------------------------------------------------------------

private fun providerColor(id: String): Color = AiPalette.provider(id)

/**
 * Ids containing "ollama" or "local", ignoring case, get the computer glyph; every other id gets
 * the cloud glyph.
 */
private fun providerIcon(id: String): ImageVector = when {
    id.contains("ollama", true) || id.contains("local", true) -> Icons.Default.Computer
    else -> Icons.Default.Cloud
}

// ---------------------------------------------------------------------------------------------
// Providers panel.
// ---------------------------------------------------------------------------------------------

@Composable
fun ProvidersPanel(
    providers: List<AIProvider>,
    providerHealth: Map<String, Boolean>,
    providerLatencyMs: Map<String, Long>,
    providersChecking: Boolean,
    lastCheckedSecondsAgo: Long?,
    modifier: Modifier = Modifier,
) {
    // Cache the last real health result so the panel can't get stuck blank forever if a
    // check never resolves. Rehydrates across rotation/tab switches.
    var cachedHealth by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the map, so it reruns whenever a new map arrives. Empty maps are ignored, so the
    // cache keeps the last real result. Entries are flattened to "id=true" or "id=false" strings
    // so rememberSaveable can store them as a plain list of strings.
    LaunchedEffect(providerHealth) {
        if (providerHealth.isNotEmpty()) {
            cachedHealth = providerHealth.map { (k, v) -> "$k=$v" }
        }
    }
    // When the live map is empty, the cached strings are parsed back. Splitting at the last '='
    // keeps ids that contain '=' intact: "a=b=true" becomes "a=b" to true. Any value other than
    // "true" reads as offline, and entries with no '=' are dropped.
    val effectiveHealth = providerHealth.ifEmpty {
        cachedHealth.mapNotNull { entry ->
            val eq = entry.lastIndexOf('=')
            if (eq < 0) null else entry.substring(0, eq) to (entry.substring(eq + 1) == "true")
        }.toMap()
    }

    // Never leave the panel blank indefinitely if the connectivity check never resolves.
    var checkTimedOut by remember { mutableStateOf(false) }
    // Restarted each time providersChecking changes. While checking, the block waits on a delay
    // that never ends, so withTimeoutOrNull returns null after 10 000 ms and the banner appears.
    // If the flag turns false first, this coroutine is cancelled, and the restarted effect clears
    // the flag instead.
    LaunchedEffect(providersChecking) {
        if (providersChecking) {
            // Reset before waiting so a banner from an earlier check does not linger into a new
            // one.
            checkTimedOut = false
            val finished = withTimeoutOrNull(10_000L) {
                delay(Long.MAX_VALUE)
                true
            }
            checkTimedOut = finished == null
        } else {
            checkTimedOut = false
        }
    }

    // Counts true values only. Total prefers the configured provider list and falls back to the
    // health map's size when no providers are passed; for example, 4 providers with 3 true entries
    // gives "3 of 4 online".
    val onlineCount = effectiveHealth.values.count { it }
    val total = if (providers.isNotEmpty()) providers.size else effectiveHealth.size
    val colors = AiTheme.colors

    PanelCard(
        modifier = modifier,
        title = "AI Providers",
        titleTrailing = {
            val r = lastCheckedSecondsAgo
            if (providersChecking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
            } else if (r != null) {
                // Shown only when not checking and the caller supplies an age, so 42 renders "42s
                // ago"; with null, nothing trails the title.
                Text(
                    text = "${r}s ago",
                    color = colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }
        },
    ) {
        // Both are false while checking or when there are no providers, which leaves the summary
        // neutral and without an icon. With 4 providers and 3 online, anyDown is true, giving the
        // warning icon and the danger color.
        val allOnline = !providersChecking && total > 0 && onlineCount == total
        val anyDown = !providersChecking && total > 0 && onlineCount < total

        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // Summary line (with a leading indicator)
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                val indicator: ImageVector? = when {
                    allOnline -> Icons.Default.CheckCircle
                    anyDown -> Icons.Default.Warning
                    else -> null
                }
                if (indicator != null) {
                    Icon(
                        imageVector = indicator,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = when {
                            allOnline -> colors.success.fg
                            else -> colors.danger.fg
                        },
                    )
                }
                // Order matters here: checking wins over every count, and zero providers is
                // reported before any online comparison.
                val text = when {
                    providersChecking -> "Checking connectivity…"
                    total == 0 -> "No providers configured"
                    allOnline -> "All $total providers online"
                    else -> "$onlineCount of $total online"
                }
                Text(
                    text = text,
                    color = when {
                        allOnline -> colors.success.fg
                        anyDown -> colors.danger.fg
                        else -> colors.textSecondary
                    },
                    style = AiTheme.type.caption,
                )
            }

            // Timeout banner so a never-resolving check never leaves a blank state.
            if (checkTimedOut) {
                // Appears under the summary only after the 10-second timer above expires while a
                // check is still running.
                ErrorBanner(
                    message = "Couldn't reach providers — the connectivity check is taking longer than expected.",
                    status = AiStatus.Warning,
                )
            }

            HorizontalDivider(color = colors.borderSubtle)

            // Provider rows
            val ids = if (providers.isNotEmpty()) providers.map { it.identifier }
                       else effectiveHealth.keys.toList()

            // Ids come from the configured providers, or from the health map's keys when none are
            // configured. An empty list therefore means neither source has entries.
            if (ids.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.md),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Configure API keys in Settings to enable providers.",
                        color = colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                }
            } else {
                Column {
                    // The display name comes from the matching provider and falls back to the raw
                    // id when the id only appears in the health map. A missing health entry passes
                    // null, which ProviderRow shows as neutral.
                    ids.forEachIndexed { index, id ->
                        val name = providers.firstOrNull { it.identifier == id }?.name ?: id
                        ProviderRow(
                            name = name,
                            id = id,
                            online = effectiveHealth[id],
                            latency = providerLatencyMs[id],
                        )
                        // Dividers go only between rows, never after the last one.
                        if (index < ids.size - 1) {
                            HorizontalDivider(color = colors.borderSubtle)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one provider line; its color and glyph come from the id, not the display name.
 */
@Composable
private fun ProviderRow(name: String, id: String, online: Boolean?, latency: Long?) {
    val colors = AiTheme.colors
    val pc = providerColor(id)
    // The chip paints a 10%-alpha copy of the provider color behind an icon tinted with the full
    // color. The name takes the remaining width through weight(1f), which pushes the latency badge
    // and dot to the end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon chip
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(AiRadius.sm))
                .background(pc.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = providerIcon(id),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = pc,
            )
        }
        // Name
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = AiTheme.type.bodyStrong,
        )
        // Latency badge
        val lat = latency
        // The badge is omitted when there is no measurement. Under 500 ms is success, 500 to 1999
        // ms is warning, and 2000 ms and above is danger; for example, 1200 shows "1200ms" in the
        // warning color.
        if (lat != null) {
            Text(
                text = "${lat}ms",
                color = when {
                    lat < 500 -> colors.success.fg
                    lat < 2000 -> colors.warning.fg
                    else -> colors.danger.fg
                },
                style = AiTheme.type.codeSmall,
            )
        }
        // Status dot
        StatusDot(
            status = when (online) {
                true -> AiStatus.Success
                false -> AiStatus.Danger
                null -> AiStatus.Neutral
            },
        )
    }
}
