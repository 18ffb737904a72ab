package com.seldaro.ai.training.inference

import com.seldaro.ai.training.CapabilityReport
import java.util.Locale
import kotlin.math.ceil

/**
 * The admission arithmetic: how much of a model fits beside a running training job.
 *
 *     needed    = ceil(modelBytes × 1.2) + 1 GiB
 *     available = availableBytes + freedBytes                    (freedBytes = old model, on a switch)
 *     budget    = available − reserve − trainingHeadroom
 *
 * `freedBytes` is only ever non-zero for the model *being replaced*: switching from an 8 GiB model to an
 * 8 GiB model must not be refused just because both briefly exist, because the first is dropped before
 * the second is loaded, and the arithmetic has to reflect that or it refuses exactly the swap it should
 * allow.
 */
class MemoryBudget(
  private val probe: HostMemoryProbe = SystemHostMemoryProbe(),
  /** Operator-managed reserve; null when none is set. */
  private val reserveBytes: suspend () -> Long? = { null },
  private val training: TrainingHeadroomProvider = TrainingHeadroomProvider.NONE,
  /** Environment consulted for [RESERVE_ENV]. */
  private val env: Map<String, String> = System.getenv(),
) {

  /**
   * Admit `modelBytes` of weights, optionally crediting [freedBytes] from the model it replaces.
   *
   * When no training job is running the budget is not consulted at all: inference has no business
   * second-guessing memory it was never contending for.
   */
  suspend fun admit(modelId: String, modelBytes: Long, freedBytes: Long = 0): BudgetDecision {
    // Checked before the probe is read, so a host with no running job is never probed and can
    // never be refused.
    val job = training.runningJob() ?: return BudgetDecision.Admitted(enforced = false)

    val memory = probe.read()
    val available = memory.availableBytes
    if (available == null) {
      // There is nothing to size the request against, and refusing everything on a host we cannot
      // introspect would make inference unusable.
      return BudgetDecision.Admitted(
        enforced = false,
        note = "available memory could not be read (${memory.source}); the budget was not enforced",
      )
    }
    val numbers = BudgetNumbers(
      neededBytes = footprint(modelBytes),
      availableBytes = available,
      reserveBytes = reserve(memory.totalBytes),
      trainingHeadroomBytes = job.headroomBytes,
      freedBytes = freedBytes,
    )
    if (numbers.neededBytes <= numbers.budgetBytes) return BudgetDecision.Admitted(true, numbers)

    return BudgetDecision.Refused(
      numbers = numbers,
      jobId = job.jobId,
      message = buildString {
        append("Loading '").append(modelId).append("' needs about ").append(gib(numbers.neededBytes))
        append(" (model × 1.2 + 1 GiB)")
        // Reserve plus headroom can exceed what is available, making the budget negative; it is
        // printed as 0 rather than a negative size.
        append(", but only ").append(gib(numbers.budgetBytes.coerceAtLeast(0))).append(" fit beside training job ")
        append(job.jobId).append(" (available ").append(gib(available))
        if (freedBytes > 0) append(" + ").append(gib(freedBytes)).append(" freed by the switch")
        append(" − reserve ").append(gib(numbers.reserveBytes))
        append(" − training headroom ").append(gib(job.headroomBytes)).append(").")
      },
    )
  }

  /**
   * How many context tokens a load is allowed, against what is genuinely free rather than the model's
   * declared maximum.
   *
   * Returns null when available memory cannot be read, and 0 when nothing is left after the weights.
   */
  suspend fun contextCap(modelBytes: Long, paramCount: Long?, freedBytes: Long = 0): Int? {
    val memory = probe.read()
    val available = memory.availableBytes ?: return null
    val job = training.runningJob()
    // With no running job, neither the reserve nor headroom is held back, matching the unenforced
    // path in admit.
    val held = if (job == null) 0L else reserve(memory.totalBytes) + job.headroomBytes
    // E.g. 20 GiB available, 6 GiB held, 8 GiB model (10.6 GiB footprint) leaves 3.4 GiB, of which
    // 1.7 GiB may go to the KV cache.
    val afterWeights = available + freedBytes - held - footprint(modelBytes)
    if (afterWeights <= 0) return 0
    val spendable = afterWeights / KV_SHARE_DIVISOR
    val n = spendable / KvEstimate.bytesPerToken(paramCount, modelBytes)
    // Clamped so a large free budget with a small per-token cost cannot overflow Int.
    return n.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }

  /**
   * The memory held back from inference: the managed value when it is set and non-negative, else the
   * non-negative value of [RESERVE_ENV], else the default for the host's total memory.
   */
  suspend fun reserve(totalBytes: Long?): Long {
    val managed = reserveBytes()
    // A negative managed value is not treated as zero; it falls through to the environment, then
    // the default.
    if (managed != null && managed >= 0) return managed
    val fromEnv = env[RESERVE_ENV]?.trim()?.toLongOrNull()
    // Unparseable or negative values are ignored, not rejected.
    if (fromEnv != null && fromEnv >= 0) return fromEnv
    return CapabilityReport.defaultReserveBytes(totalBytes)
  }

  companion object {
    /** Environment variable that overrides the default reserve, in bytes. */
    const val RESERVE_ENV: String = "SELDARO_TRAINING_MEMORY_RESERVE_BYTES"

    /** The KV cache may take at most half of what is free after the weights. */
    private const val KV_SHARE_DIVISOR = 2L

    /**
     * Negative sizes clamp to 0, so the footprint is never below 1 GiB. E.g. 8 GiB gives 9.6 + 1 =
     * 10.6 GiB.
     */
    fun footprint(modelBytes: Long): Long = ceil(modelBytes.coerceAtLeast(0) * 1.2).toLong() + (1L shl 30)

    internal fun gib(bytes: Long): String = "%.1f GiB".format(Locale.ROOT, bytes.toDouble() / (1L shl 30))
  }
}
