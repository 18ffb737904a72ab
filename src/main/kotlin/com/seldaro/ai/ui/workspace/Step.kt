/*
 * Models the setup flow's three screens as a sealed hierarchy, where later steps carry the picked
 * business type or the created business.
 */
package com.seldaro.ai.ui.workspace

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType

// ─────────────────────────────────────────────────────────────────────────
// State machine of the workspace-setup flow.
// ─────────────────────────────────────────────────────────────────────────

internal sealed class Step {
    data object TypePick : Step()
    data class Details(val type: BusinessType) : Step()
    data class Complete(val business: Business) : Step()
}
