/*
 * Collects error-severity issues for a training spec by checking what it references against this
 * host: dataset splits against the DatasetStore, registry base models and initial adapters against
 * the LocalModelRegistry, and named paths against the current PathPolicy. issues walks the
 * dataset, base_model and init_adapter sections in that order and adds one SpecIssue per failed
 * check. Each issue is keyed by a pointer-style path such as /dataset/train/id. pathPolicy is a
 * function, so each path check fetches the policy at call time.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.platform.PathDecision
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.json.JsonObject

/**
 * The spec's host-existence and kind checks: datasets, the base model and the initial
 * adapter a spec refers to must exist on this host and be of a usable kind, and any
 * paths it names must pass the [PathPolicy].
 */
class SpecHostChecks(
  private val datasets: DatasetStore,
  private val registry: LocalModelRegistry,
  private val pathPolicy: () -> PathPolicy,
) {
  /**
   * Returns an empty list when every check passes; a source value other than the ones matched
   * below is not checked.
   */
  suspend fun issues(spec: JsonObject): List<SpecIssue> {
    val issues = ArrayList<SpecIssue>()
    obj(spec, "dataset")?.let { ds ->
      for (key in listOf("train", "eval")) {
        // A train or eval split that is not present is skipped, so only the splits the spec gives
        // are checked.
        val split = obj(ds, key) ?: continue
        val pointer = "/dataset/$key"
        when (str(split, "source")) {
          "dataset" -> {
            // Without an id, continue moves on to the next split key and nothing is reported for
            // this split.
            val id = str(split, "id") ?: continue
            if (datasets.get(id) == null) {
              issues += issue("$pointer/id", "dataset_not_found",
                "no dataset $id on this host", FailureCodes.remedy("dataset_not_found"))
            }
          }
          "path" -> str(split, "path")?.let { pathIssue("$pointer/path", it)?.let(issues::add) }
        }
      }
    }
    obj(spec, "base_model")?.let { base ->
      when (str(base, "source")) {
        "registry" -> {
          val id = str(base, "id")
          // A missing id also leaves record null, so it is reported the same way as an unknown id.
          val record = id?.let { registry.get(it) }
          if (record == null) {
            issues += issue("/base_model/id", "registry_record_not_found",
              "no registry record $id on this host", null)
          } else if (record.kind != ModelKind.MERGED_HF) {
            // Only merged_hf records are trainable bases; a `model` record gets its own code.
            val why = if (record.kind == ModelKind.MODEL) "gguf_not_trainable" else "registry_kind_mismatch"
            issues += issue("/base_model/id", why,
              "$id is a ${record.kind.wire}, not a trainable merged_hf base", null)
          }
        }
        "path" -> str(base, "path")?.let { pathIssue("/base_model/path", it)?.let(issues::add) }
      }
    }
    obj(spec, "init_adapter")?.let { adapter ->
      val id = str(adapter, "id")
      val record = id?.let { registry.get(it) }
      when {
        record == null -> issues += issue("/init_adapter/id", "registry_record_not_found",
          "no registry record $id on this host", null)
        // An adapter of either kind, PEFT or MLX, is accepted, and any other kind gets
        // registry_kind_mismatch.
        record.kind != ModelKind.ADAPTER_PEFT && record.kind != ModelKind.ADAPTER_MLX ->
          issues += issue("/init_adapter/id", "registry_kind_mismatch",
            "$id is a ${record.kind.wire}, not an adapter", null)
      }
    }
    return issues
  }

  /**
   * Allowed yields no issue, while Refused yields an issue that carries the policy's own code and
   * message plus the remedy looked up for that code.
   */
  private fun pathIssue(pointer: String, path: String): SpecIssue? = when (val d = pathPolicy().check(path)) {
    is PathDecision.Allowed -> null
    is PathDecision.Refused -> issue(pointer, d.code, d.message, FailureCodes.remedy(d.code))
  }

  /**
   * Every issue built here has ERROR severity, and hint is null where no remedy is given.
   */
  private fun issue(path: String, code: String, message: String, hint: String?) =
    SpecIssue(path, code, IssueSeverity.ERROR, message, hint)
}
