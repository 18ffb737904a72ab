/*
 * Shows a searchable registry of the tools a ToolDispatcher exposes, together with per-tool call
 * metrics from McpMetrics. The screen collects both flows as Compose state and filters the tool
 * list with a case-insensitive query. Each remaining tool is passed, with its metrics entry looked
 * up by tool name, into an expandable card. Expanding a card parses the tool's JSON input schema
 * to list parameters and mark required ones, and shows metrics once the tool has been called. A
 * copy button builds a sample JSON-RPC tools/call request from the same schema and puts it on the
 * clipboard.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpTool
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolMetricsSummary
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

@Composable
fun McpToolsRegistryScreen(toolDispatcher: ToolDispatcher, mcpMetrics: McpMetrics, modifier: Modifier = Modifier) {
    // Seeding with listTools() lets the first frame show the current tools before toolsFlow emits
    // anything.
    val tools by toolDispatcher.toolsFlow.collectAsState(initial = toolDispatcher.listTools())
    // collectAsState() with no initial value only accepts a StateFlow, so metricsFlow always has a
    // current snapshot to read.
    val metricsSnapshot by mcpMetrics.metricsFlow.collectAsState()
    // The query lives only in remembered composition state, so it survives recomposition but is
    // not saved across recreation of the screen.
    var searchQuery by remember { mutableStateOf("") }
    
    // The filter result is keyed on both the list and the query, so it is recomputed only when one
    // of them changes. A blank or whitespace-only query returns every tool. For example, "read"
    // matches a tool named "read_file" and also one whose description contains "Read".
    val filteredTools = remember(tools, searchQuery) {
        if (searchQuery.isBlank()) tools
        else tools.filter { it.name.contains(searchQuery, ignoreCase = true) || it.description.contains(searchQuery, ignoreCase = true) }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)
    ) {
        PageHeader(
            title = "MCP Tools Registry",
            subtitle = "${tools.size} tools registered. Each tool is callable via the MCP protocol by AI clients."
        )

        // Each summary card gets weight(1f), so the three cards split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            ToolSummaryCard("Total Tools", tools.size.toString(), Icons.Default.Build, AiTheme.colors.accent, Modifier.weight(1f))
            ToolSummaryCard("Total Calls", metricsSnapshot.totalCalls.toString(), Icons.AutoMirrored.Filled.CallMade, AiTheme.colors.info.fg, Modifier.weight(1f))
            ToolSummaryCard("Avg Latency", "${metricsSnapshot.avgLatencyMs}ms", Icons.Default.Speed, AiTheme.colors.warning.fg, Modifier.weight(1f))
        }

        SearchBar(query = searchQuery, onQueryChange = { searchQuery = it }, placeholder = "Search tools by name or description")

        // The first count is the filter result and the second is the whole registry, so they are
        // equal while the query is blank.
        Text(text = "Showing ${filteredTools.size} of ${tools.size}", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)

        SectionLabel(text = "All Tools")

        // weight(1f) gives the list the height left over in the column, so the list scrolls
        // internally instead of pushing the header off screen.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The empty-state item appears whenever the filter result is empty. That also covers a
            // registry with no tools at all.
            if (filteredTools.isEmpty()) {
                item {
                    EmptyStateView(
                        title = "No matching tools",
                        description = "No tools match \"$searchQuery\".",
                        icon = Icons.Default.SearchOff
                    )
                }
            }

            // The metrics lookup is by tool name, so a tool with no recorded calls gets null and
            // its card treats it as zero calls.
            items(filteredTools) { tool ->
                ToolCard(tool = tool, metrics = metricsSnapshot.toolMetrics[tool.name])
            }
        }
    }
}

@Composable
private fun ToolCard(tool: McpTool, metrics: ToolMetricsSummary?) {
    // Each card keeps its own expanded flag, which is toggled by the card's onClick.
    var expanded by remember { mutableStateOf(false) }
    val copyToClipboard = rememberClipboardCopy()

    PanelCard(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        onClick = { expanded = !expanded }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing metrics entry counts as zero calls, so the count text is dimmed for
                // never-called tools.
                val callCount = metrics?.callCount ?: 0
                val hasCalls = callCount > 0

                Icon(Icons.Default.Build, "Tool", modifier = Modifier.size(20.dp), tint = AiTheme.colors.accent)
                Spacer(modifier = Modifier.width(AiSpacing.md - 2.dp))
                Text(
                    text = tool.name,
                    modifier = Modifier.weight(1f),
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.code
                )
                Text(
                    text = "$callCount calls",
                    color = if (hasCalls) AiTheme.colors.textPrimary else AiTheme.colors.textTertiary,
                    style = AiTheme.type.numeric
                )
                Spacer(modifier = Modifier.width(AiSpacing.sm))
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    modifier = Modifier.size(18.dp),
                    tint = AiTheme.colors.textTertiary
                )
            }

            Text(
                text = tool.description,
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption
            )

            // The schema is parsed only while the card is expanded, and again on each
            // recomposition while it stays open.
            if (expanded) {
                // jsonObject throws when "properties" is not a JSON object. The catch turns that
                // into null, and the card then shows "No parameters".
                val properties = try { tool.inputSchema["properties"]?.jsonObject } catch (ex: Exception) { null }
                // A JSON string's toString() keeps its surrounding quotes, so trim('"') strips
                // them. For example, ["path","mode"] becomes {path, mode}. A missing or non-array
                // "required" value yields an empty set, so no parameter is starred.
                val required = try { (tool.inputSchema["required"] as? JsonArray)?.map { it.toString().trim('"') }?.toSet() ?: emptySet() } catch (ex: Exception) { emptySet() }

                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("Input Parameters", modifier = Modifier.weight(1f))
                    GhostButton(
                        "Copy JSON-RPC example",
                        {
                            // The example is built only when the button is clicked, not during
                            // composition.
                            val example = buildJsonRpcExample(tool)
                            copyToClipboard(example)
                            Logger.i("McpTools", "Copied JSON-RPC example for ${tool.name}")
                        },
                        leadingIcon = Icons.Default.ContentCopy,
                        size = AiButtonSize.Compact
                    )
                }

                if (properties != null && properties.isNotEmpty()) {
                    properties.forEach { (paramName, paramValue) ->
                        val paramObj = try { paramValue.jsonObject } catch (ex: Exception) { null }
                        // A missing "type" is displayed as "string", which matches the fallback
                        // used when building the JSON-RPC example.
                        val type = paramObj?.get("type")?.toString()?.trim('"') ?: "string"
                        val desc = paramObj?.get("description")?.toString()?.trim('"') ?: ""
                        // A parameter is required when its name appears in the schema's "required"
                        // list, and required parameters get a red asterisk.
                        val isRequired = paramName in required

                        Surface(
                            shape = RoundedCornerShape(AiRadius.sm),
                            color = AiTheme.colors.panelAlt,
                            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(modifier = Modifier.padding(AiSpacing.md - 2.dp), verticalAlignment = Alignment.Top) {
                                Text(text = paramName, color = AiTheme.colors.accent, style = AiTheme.type.codeSmall)
                                Spacer(modifier = Modifier.width(AiSpacing.sm))
                                Text(text = "($type)", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                                if (isRequired) {
                                    Spacer(modifier = Modifier.width(AiSpacing.xs))
                                    Text("*", color = AiTheme.colors.danger.fg, style = AiTheme.type.bodyStrong)
                                }
                                Spacer(modifier = Modifier.width(AiSpacing.sm))
                                Text(
                                    text = desc,
                                    modifier = Modifier.weight(1f),
                                    color = AiTheme.colors.textSecondary,
                                    style = AiTheme.type.caption
                                )
                            }
                        }
                    }
                } else {
                    Text("No parameters", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                }

                // The metrics block is hidden until the tool has at least one call, so
                // never-called tools show only their parameters.
                if (metrics != null && metrics.callCount > 0) {
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    SectionLabel("Metrics")
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg), verticalAlignment = Alignment.Top) {
                        ToolMetricColumn("Calls", metrics.callCount.toString())
                        ToolMetricColumn("Avg Latency", "${metrics.avgLatencyMs}ms")
                        ToolMetricColumn("P95 Latency", "${metrics.p95LatencyMs}ms")
                        ToolMetricColumn(
                            "Error Rate",
                            "${(metrics.errorRate * 100).toLong()}%",
                            if (metrics.errorRate > 0) AiTheme.colors.danger.fg else AiTheme.colors.success.fg
                        )
                        ToolMetricColumn("Tokens Est.", metrics.totalTokenEstimate.toString())
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolMetricColumn(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Column {
        Text(label, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
        // Color.Unspecified is the marker for "no override", and it maps to the theme's primary
        // text colour.
        Text(value, color = if (valueColor == Color.Unspecified) AiTheme.colors.textPrimary else valueColor, style = AiTheme.type.numeric)
    }
}

/**
 * Builds a single-line tools/call request by string concatenation, with one placeholder argument
 * per schema property, in the order the schema lists them.
 */
private fun buildJsonRpcExample(tool: McpTool): String {
    val args = StringBuilder()
    // This uses the same tolerant parsing as the card. A missing or non-object "properties" value
    // leaves args empty, giving "arguments":{}.
    val properties = try { tool.inputSchema["properties"]?.jsonObject } catch (ex: Exception) { null }
    if (properties != null && properties.isNotEmpty()) {
        properties.entries.forEachIndexed { idx, entry ->
            val paramName = entry.key
            val paramValue = entry.value
            // A parameter schema that is not an object, or that has no "type", falls back to
            // "string".
            val type = try { paramValue.jsonObject["type"]?.toString()?.trim('"') ?: "string" } catch (ex: Exception) { "string" }
            val stub = placeholderForType(type)
            args.append("\"$paramName\":$stub")
            // A comma is appended after every entry except the last. So properties a, b and c
            // produce "a":…,"b":…,"c":….
            if (idx < properties.entries.size - 1) args.append(",")
        }
    }

    // For a tool "echo" with one string parameter "text", the result is
    // {"jsonrpc":"2.0","id":"1","method":"tools/call","params":{"name":"echo","arguments":{"text":"<string>"}}}.
    return """{"jsonrpc":"2.0","id":"1","method":"tools/call","params":{"name":"${tool.name}","arguments":{$args}}}"""
}

// Sample JSON value for a JSON Schema type; unknown types fall back to a string placeholder.
private fun placeholderForType(type: String): String {
    // The match is done on the lowercased type, so "Integer" and "INTEGER" both give 0.
    return when (type.lowercase()) {
        "number", "integer" -> "0"
        "boolean" -> "false"
        "array" -> "[]"
        "object" -> "{}"
        else -> "\"<string>\""
    }
}

@Composable
private fun ToolSummaryCard(label: String, value: String, icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, modifier: Modifier = Modifier) {
    // Icon, value and label stack vertically inside the panel, with the value drawn in the same
    // accent colour as the icon.
    PanelCard(modifier = modifier, contentPadding = PaddingValues(AiSpacing.md)) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = color)
        Spacer(modifier = Modifier.height(AiSpacing.xs))
        Text(text = value, color = color, style = AiTheme.type.numeric)
        Text(text = label, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
    }
}
