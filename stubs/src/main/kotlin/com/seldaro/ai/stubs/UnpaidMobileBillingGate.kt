// Stand-in for the app-store billing service behind the mobile MCP surface, which is not rebuilt:
// it always answers unpaid.
package com.seldaro.ai.stubs

import com.seldaro.ai.mcp.MobileBillingGate

class UnpaidMobileBillingGate : MobileBillingGate {
    override suspend fun isPaid(): Boolean = false
}
