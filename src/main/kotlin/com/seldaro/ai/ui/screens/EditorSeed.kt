package com.seldaro.ai.ui.screens

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.core.feature.aigateway.model.AiGatewayModel

/**
 * Form values for adding or editing a gateway model. [from] seeds an edit
 * from an existing model, falling back to the first supported vendor when
 * the model's vendor is not in the supported list.
 */
internal data class EditorSeed(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = GatewayCatalogService.SUPPORTED_VENDORS.first(),
    val contextWindowTokens: String = "",
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
    val isEdit: Boolean = false,
) {
    companion object {
        /**
         * Always marks the seed as an edit; the context window becomes text for the form field.
         */
        fun from(model: AiGatewayModel): EditorSeed = EditorSeed(
            modelId = model.modelId,
            displayName = model.displayName,
            vendor = model.vendor.lowercase().let {
                // The vendor is lowercased before the membership check, so only lowercase list
                // entries can match. Any unmatched vendor becomes the first supported one, keeping
                // the form value inside the list.
                if (it in GatewayCatalogService.SUPPORTED_VENDORS) it
                else GatewayCatalogService.SUPPORTED_VENDORS.first()
            },
            contextWindowTokens = model.contextWindowTokens.toString(),
            supportsTools = model.supportsTools,
            supportsVision = model.supportsVision,
            enabled = model.enabled,
            isEdit = true,
        )
    }
}
