/*
 * Holds fixed composable lambdas as object values so the model library screen reuses the same
 * instances rather than building new ones on each recomposition. Two are bare refresh icons with
 * spoken descriptions. Two are ColumnScope panels that explain where local models can run, each
 * with a heading row, an explanatory paragraph and a button that opens the desktop download page
 * through the platform URI handler. The panels share one layout and differ only in icon, tint and
 * wording.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Cached composable lambdas used by the model library screen.
 */
@Suppress("ClassName")
object `ComposableSingletons$ModelLibraryScreenKt` {
  // Set of Composable singletons
  val `lambda$_827185693$SeldaroAI_composeApp`:
      @Composable
      () -> Unit =
      @Composable {
        // The description is the only accessible label here, since this lambda draws no text
        // beside the icon.
        Icon(
              imageVector = Icons.Default.Refresh,
              contentDescription = "Refresh status",
              tint = AiTheme.colors.textSecondary,
            )
      }

  // Set of Composable singletons for the local model panels
  val `lambda$1334534027$SeldaroAI_composeApp`:
      @Composable
      ColumnScope.() -> Unit =
      @Composable {
        // Stacks the heading row, paragraph and button with the small spacing token between each.
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
          // The gap between icon and heading is the md spacing token minus two dp.
          Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // A null description keeps screen readers from announcing this decorative icon,
            // because the heading beside it carries the meaning.
            Icon(
              imageVector = Icons.Default.Download,
              contentDescription = null,
              tint = AiTheme.colors.textSecondary,
            )
            Text(
              "Local models don't run on this device",
              color = AiTheme.colors.textPrimary,
              style = AiTheme.type.heading,
            )
          }
          // The secondary text colour sets the paragraph apart from the primary-coloured heading.
          Text(
            "This build has no on-device inference engine, so there's nothing to download " +
              "or run here. Add a cloud provider in Settings to chat now, or install the " +
              "Lumen AI desktop app to run local models fully offline.",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.body,
          )
          // The handler is read here during composition because onClick is not composable and
          // cannot read a composition local itself, so the click lambda captures it instead.
          val uri = LocalUriHandler.current
          SecondaryButton(
            text = "Download the desktop app",
            onClick = { uri.openUri("https://ai.desktop-app.example/download/") },
          )
        }
      }

  /**
   * This panel covers browser builds, where models run in the tab. Its play icon takes the accent
   * tint instead of the secondary one.
   */
  val `lambda$1281196577$SeldaroAI_composeApp`:
      @Composable
      ColumnScope.() -> Unit =
      @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(
              imageVector = Icons.Default.PlayArrow,
              contentDescription = null,
              tint = AiTheme.colors.accent,
            )
            Text(
              "Models stream in your browser",
              color = AiTheme.colors.textPrimary,
              style = AiTheme.type.heading,
            )
          }
          Text(
            "On the web, local models load straight from the catalog and run in this tab — " +
              "there's no multi-gigabyte download to manage here. Pick a local model in a " +
              "chat to run it. Install the desktop app instead if you'd rather keep model " +
              "files on disk and run fully offline.",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.body,
          )
          // Captured the same way as in the first panel, so the click opens the download page
          // through the platform's handler.
          val uri = LocalUriHandler.current
          SecondaryButton(
            text = "Download the desktop app",
            onClick = { uri.openUri("https://ai.desktop-app.example/download/") },
          )
        }
      }

  /**
   * This second refresh icon is labelled for reloading a model list rather than a status, so
   * screen readers can tell the two refresh actions apart.
   */
  val `lambda$_2019133875$SeldaroAI_composeApp`:
      @Composable
      () -> Unit =
      @Composable {
        Icon(
          imageVector = Icons.Default.Refresh,
          contentDescription = "Refresh Ollama models",
          tint = AiTheme.colors.textSecondary,
        )
      }
}
