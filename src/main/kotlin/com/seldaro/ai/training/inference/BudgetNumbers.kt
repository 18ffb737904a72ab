package com.seldaro.ai.training.inference

/**
 * The numbers of one co-run admission decision. [budgetBytes] is
 * the headroom the pair may consume: `available + freed − reserve −
 * trainingHeadroom`.
 */
data class BudgetNumbers(
    val neededBytes: Long,
    val availableBytes: Long,
    val reserveBytes: Long,
    val trainingHeadroomBytes: Long,
    val freedBytes: Long,
) {
    /**
     * No clamping, so this goes negative when reserve plus headroom exceed available plus freed,
     * e.g. 4+1−3−3 = −1.
     */
    val budgetBytes: Long
        get() = availableBytes + freedBytes - reserveBytes - trainingHeadroomBytes
}
