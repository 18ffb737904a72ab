package com.bririria.notices

import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.notices.NoticesScreen

/** Renders the shared [NoticesScreen] with the AI notices data. */
@Composable
fun AiNoticesScreen(onBack: () -> Unit) = NoticesScreen(AiNoticesData.entries, onBack)
