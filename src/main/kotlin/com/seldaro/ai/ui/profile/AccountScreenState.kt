package com.seldaro.ai.ui.profile

import com.russhwolf.settings.Settings
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.core.feature.business.business.model.Business

import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the account screen needs from outside the composable: the signed-in business, the
 * optional telemetry, the auto-reindex flow and its change callback, the data-folder path, the
 * app/SDK versions, and the optional settings.
 */
class AccountScreenState(
    val myBusiness: StateFlow<Business?>,
    val telemetry: Telemetry?,
    val autoReindexEnabled: StateFlow<Boolean>,
    val dataFolderPath: String,
    val appVersionName: String,
    val sdkVersionName: String,
    val settings: Settings? = null,
    val onAutoReindexChange: (Boolean) -> Unit = {},
)
