package com.seldaro.ai.ai

import com.seldaro.ai.db.ModelCallRecord

/**
 * Computes how much the user is saving by answering via their chosen (often local /
 * free / low-cost) models instead of a frontier API model.
 *
 * For every recorded [ModelCallRecord] we compute two numbers:
 *
 *   - actualCost:   what the call really cost.  For local-mode calls = 0 by
 *                   definition.  For other calls we look up the model in
 *                   [ModelRegistry] and use its input/output price.
 *   - baselineCost: what the SAME token usage would have cost on a designated
 *                   frontier reference model.  Default is Claude Sonnet 4.6.
 *
 *     savings = sum(baseline) - sum(actual)
 *
 * The savings number is only as accurate as our registry price data, so results
 * are always flagged as an estimate.
 *
 * All money math is done in integer paise (1/100 INR).  We use a fixed exchange
 * rate [USD_TO_INR]; the registry prices are in USD.
 */
object SavingsCalculator {

    /** Approximate exchange rate. */
    const val USD_TO_INR: Double = 86.0

    /** Default reference model — Claude Sonnet 4.6. */
    const val FRONTIER_REFERENCE_MODEL_ID = "claude-sonnet-4-6"

    data class Savings(
        val totalCalls: Long,
        val localCalls: Long,
        val cloudCalls: Long,
        val totalInputTokens: Long,
        val totalOutputTokens: Long,
        /** What the user actually spent, in paise. */
        val actualCostMinor: Long,
        /** What the same usage would cost on the frontier reference model, in paise. */
        val frontierBaselineCostMinor: Long,
        /** Difference, in paise.  Floored at 0. */
        val savedMinor: Long,
        /** Percent (0..100) of calls that ran locally. */
        val localCallPct: Int,
        val byModel: List<ModelBreakdown>,
        val byProvider: List<ProviderBreakdown>,
        val bySource: List<SourceBreakdown>,
        val frontierReferenceModelId: String,
        val frontierReferenceModelName: String,
        /** Always true: figures are derived from registry prices. */
        val isEstimate: Boolean,
    ) {
        val isEmpty: Boolean get() = totalCalls == 0L
    }

    data class ModelBreakdown(
        val modelId: String,
        val displayName: String,
        val providerId: String,
        val isLocal: Boolean,
        val calls: Long,
        val inputTokens: Long,
        val outputTokens: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    data class ProviderBreakdown(
        val providerId: String,
        val isLocal: Boolean,
        val calls: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    data class SourceBreakdown(
        val source: String,
        val calls: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    /**
     * Compute savings against a frontier reference model.
     *
     * @param calls The raw call history.
     * @param referenceModelId Override the default reference (for "what-if" UI).
     */
    fun compute(
        calls: List<ModelCallRecord>,
        referenceModelId: String = FRONTIER_REFERENCE_MODEL_ID,
    ): Savings {
        /**
         * The reference is looked up once for all calls. Its name falls back to the raw id when
         * the registry has no entry.
         */
        val reference = ModelRegistry.get(referenceModelId)
        val referenceName = reference?.displayName ?: referenceModelId

        /**
         * The early return still reports the reference id and name, so an empty history can show
         * which model it would compare against.
         */
        if (calls.isEmpty()) {
            return Savings(
                totalCalls = 0,
                localCalls = 0,
                cloudCalls = 0,
                totalInputTokens = 0,
                totalOutputTokens = 0,
                actualCostMinor = 0,
                frontierBaselineCostMinor = 0,
                savedMinor = 0,
                localCallPct = 0,
                byModel = emptyList(),
                byProvider = emptyList(),
                bySource = emptyList(),
                frontierReferenceModelId = referenceModelId,
                frontierReferenceModelName = referenceName,
                isEstimate = true,
            )
        }

        /**
         * The same modelId seen under another provider, or both locally and in the cloud, gets its
         * own breakdown row.
         */
        data class ModelKey(val modelId: String, val providerId: String, val isLocal: Boolean)

        var totalCalls = 0L
        var localCalls = 0L
        var totalInput = 0L
        var totalOutput = 0L
        var totalActualMinor = 0L
        var totalBaselineMinor = 0L

        /**
         * Insertion-ordered maps plus stable sorts mean rows that tie on the sort keys stay in
         * first-seen call order.
         */
        val modelAcc = LinkedHashMap<ModelKey, MutableLongs>()
        val providerAcc = LinkedHashMap<String, ProviderAcc>()
        val sourceAcc = LinkedHashMap<String, MutableMoney>()

        for (c in calls) {
            totalCalls += 1
            if (c.isLocal) localCalls += 1
            totalInput += c.inputTokens
            totalOutput += c.outputTokens

            val actualMinor = actualCostMinor(c)
            val baselineMinor = baselineCostMinor(c, reference)
            totalActualMinor += actualMinor
            totalBaselineMinor += baselineMinor

            // byModel
            val mk = ModelKey(c.modelId, c.providerId, c.isLocal)
            val m = modelAcc.getOrPut(mk) { MutableLongs() }
            m.calls += 1
            m.input += c.inputTokens
            m.output += c.outputTokens
            m.actualMinor += actualMinor
            m.baselineMinor += baselineMinor

            // byProvider
            val p = providerAcc.getOrPut(c.providerId) { ProviderAcc(isLocal = c.isLocal) }
            // Provider is "local" only if ALL of its calls were local.
            p.isLocal = p.isLocal && c.isLocal
            p.calls += 1
            p.actualMinor += actualMinor
            p.baselineMinor += baselineMinor

            // bySource
            val s = sourceAcc.getOrPut(c.source) { MutableMoney() }
            s.calls += 1
            s.actualMinor += actualMinor
            s.baselineMinor += baselineMinor
        }

        /**
         * A model missing from the registry shows its id as the display name.
         */
        val byModel = modelAcc.map { (k, v) ->
            val info = ModelRegistry.get(k.modelId)
            ModelBreakdown(
                modelId = k.modelId,
                displayName = info?.displayName ?: k.modelId,
                providerId = k.providerId,
                isLocal = k.isLocal,
                calls = v.calls,
                inputTokens = v.input,
                outputTokens = v.output,
                actualCostMinor = v.actualMinor,
                baselineCostMinor = v.baselineMinor,
            )
        }.sortedWith(
            compareByDescending<ModelBreakdown> { it.baselineCostMinor }
                .thenByDescending { it.calls }
        )

        val byProvider = providerAcc.map { (id, v) ->
            ProviderBreakdown(
                providerId = id,
                isLocal = v.isLocal,
                calls = v.calls,
                actualCostMinor = v.actualMinor,
                baselineCostMinor = v.baselineMinor,
            )
        }.sortedWith(
            compareByDescending<ProviderBreakdown> { it.baselineCostMinor }
                .thenByDescending { it.calls }
        )

        val bySource = sourceAcc.map { (src, v) ->
            SourceBreakdown(
                source = src,
                calls = v.calls,
                actualCostMinor = v.actualMinor,
                baselineCostMinor = v.baselineMinor,
            )
        }.sortedByDescending { it.calls }

        /**
         * The floor only touches savedMinor. The actual and baseline totals stay unclamped, so a
         * model pricier than the reference can make actual exceed baseline.
         */
        val saved = (totalBaselineMinor - totalActualMinor).coerceAtLeast(0)

        /**
         * localCallPct uses integer division and truncates, so 2 local calls out of 3 gives 66.
         */
        return Savings(
            totalCalls = totalCalls,
            localCalls = localCalls,
            cloudCalls = totalCalls - localCalls,
            totalInputTokens = totalInput,
            totalOutputTokens = totalOutput,
            actualCostMinor = totalActualMinor,
            frontierBaselineCostMinor = totalBaselineMinor,
            savedMinor = saved,
            localCallPct = if (totalCalls == 0L) 0 else ((localCalls * 100) / totalCalls).toInt(),
            byModel = byModel,
            byProvider = byProvider,
            bySource = bySource,
            frontierReferenceModelId = referenceModelId,
            frontierReferenceModelName = referenceName,
            isEstimate = true,
        )
    }

    // ── Cost helpers ─────────────────────────────────────────────────────

    private fun actualCostMinor(call: ModelCallRecord): Long {
        // Local calls still get a full baseline cost, so they are the main source of the savings
        // figure.
        if (call.isLocal) return 0L   // Local inference is free.
        // Token counts are narrowed to Int for estimateCost. A null estimate counts as zero actual
        // cost, which makes that call look like pure savings.
        val usd = ModelRegistry.estimateCost(call.modelId, call.inputTokens.toInt(), call.outputTokens.toInt())
        return usd?.let { usdToInrMinor(it) } ?: 0L
    }

    private fun baselineCostMinor(call: ModelCallRecord, reference: ModelRegistry.ModelInfo?): Long {
        // With an unknown reference model, every baseline is 0, so savedMinor floors to 0 for the
        // whole history.
        if (reference == null) return 0L
        // Prices are per million tokens. For example, 1,000 input tokens at 3.0 plus 500 output
        // tokens at 15.0 gives (3,000 + 7,500) / 1e6 = 0.0105 USD, which is 90 paise.
        val usd = (call.inputTokens * reference.inputPricePerMToken +
            call.outputTokens * reference.outputPricePerMToken) / 1_000_000.0
        return usdToInrMinor(usd)
    }

    internal fun usdToInrMinor(usd: Double): Long {
        // Zero, negative and NaN amounts all give 0, so the +0.5 rounding below only ever sees
        // positive values.
        if (usd <= 0.0) return 0L
        val inr = usd * USD_TO_INR
        // Rounds half up to the nearest paisa. For example, 0.0015 USD × 86 = 0.129 INR, and 12.9
        // + 0.5 truncates to 13 paise.
        return (inr * 100.0 + 0.5).toLong()
    }

    /** Format paise as ₹X.XX  — e.g. 12_345 → "₹123.45". */
    fun formatInrMinor(amountMinor: Long): String {
        // abs(Long.MIN_VALUE) would overflow back to a negative value, so it is clamped to
        // Long.MAX_VALUE. The "-" sign still comes from the original amount.
        val abs = if (amountMinor == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(amountMinor)
        val rupees = abs / 100
        val paise = abs % 100
        // Comma every 3 digits.
        val rupeesStr = groupThousands(rupees)
        val sign = if (amountMinor < 0) "-" else ""
        return "$sign₹$rupeesStr.${if (paise < 10) "0$paise" else "$paise"}"
    }

    private fun groupThousands(value: Long): String {
        val s = value.toString()
        if (s.length <= 3) return s
        val sb = StringBuilder()
        // Leading group of 1–2 digits, then groups of 3
        val head = s.length % 3
        if (head > 0) {
            sb.append(s, 0, head)
            if (s.length > head) sb.append(',')
        }
        var idx = head
        while (idx < s.length) {
            sb.append(s, idx, idx + 3)
            idx += 3
            if (idx < s.length) sb.append(',')
        }
        return sb.toString()
    }

    // ── Internals ────────────────────────────────────────────────────────

    private class MutableLongs {
        var calls: Long = 0
        var input: Long = 0
        var output: Long = 0
        var actualMinor: Long = 0
        var baselineMinor: Long = 0
    }

    /**
     * The flag starts from the provider's first call and can only turn false afterwards.
     */
    private class ProviderAcc(var isLocal: Boolean) {
        var calls: Long = 0
        var actualMinor: Long = 0
        var baselineMinor: Long = 0
    }

    private class MutableMoney {
        var calls: Long = 0
        var actualMinor: Long = 0
        var baselineMinor: Long = 0
    }
}
