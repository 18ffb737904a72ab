package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.runtime.BundleCorruptException
import com.seldaro.ai.training.trainingJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// --- schema -----------------------------------------------------------------------------------

/**
 * `seldaro train schema`. Without `--json` it returns `{ document }` carrying the raw text;
 * with `--json` it returns the parsed document itself.
 *
 * `--example <name>` picks a bundled example spec instead of the schema.
 */
suspend fun trainSchemaCore(io: TrainingCommandIo, source: SchemaSource): JsonElement {
    val example = io.invocation.option("example")?.trim()

    val text = try {
        if (example == null) {
            source.schema()
        } else source.example(example) ?: throw CliFailure(
            CliError(
                "bad_usage",
                "There is no bundled example spec named '$example'.",
                source.exampleNames()?.let { "Bundled examples: ${it.joinToString(", ")}." }
                    ?: "`seldaro train schema --example minimal-agent` is always bundled.",
            )
        )
    } catch (t: TrainingException) {
        // Each of the three failure families is turned into a CliError. ModelLoadException falls
        // back to its code when it has no message, and a bundle failure always carries the
        // `bundle_corrupt` remedy.
        throw CliFailure(t.toCliError())
    } catch (t: ModelLoadException) {
        throw CliFailure(CliError(t.code, t.message ?: t.code, t.hint))
    } catch (t: BundleCorruptException) {
        throw CliFailure(CliError("bundle_corrupt", t.message ?: "the trainer bundle in this build is corrupt", FailureCodes.remedy("bundle_corrupt")))
    }

    // Without `--json` the text is passed through unparsed, so a document that is not JSON is only
    // detected in JSON mode.
    if (!io.json) {
        return buildJsonObject { put("document", text) }
    }

    // Any parse failure, whatever its type, is reported as `bundle_corrupt` rather than surfacing
    // the parser's exception.
    return try {
        trainingJson.parseToJsonElement(text)
    } catch (t: Throwable) {
        // A document that does not parse means the bundle is broken; say so rather than printing bad JSON.
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                "The ${example ?: "schema"} document this build carries is not JSON.",
                FailureCodes.remedy("bundle_corrupt"),
            )
        )
    }
}

// --- doctor -----------------------------------------------------------------------------------

/**
 * `seldaro train doctor`.
 *
 * Reads the controller's capability report, re-probing the host when `--refresh` is given.
 *
 * `measureMemcg` is null where the measurement cannot run on the host being asked about (over
 * HTTP); `--measure-memcg` is then refused with `remote_unsupported`. When it runs, its result is
 * added to the report as `memcg_measurement`.
 */
suspend fun trainDoctorCore(
    io: TrainingCommandIo,
    controller: TrainingController,
    measureMemcg: (suspend () -> JsonObject)?,
): JsonElement {
    val refresh = io.invocation.flag("refresh")
    val measure = io.invocation.flag("measure-memcg")

    // The measurement runs, or is refused, before the capability report is read, so a remote
    // `--measure-memcg` fails without triggering a re-probe.
    val memcg: JsonObject? = if (!measure) null else {
        val run = measureMemcg ?: throw CliFailure(
            CliError(
                "remote_unsupported",
                "--measure-memcg allocates CUDA memory on the machine the CLI runs on, and over HTTP that is not the host being asked about.",
                "Run it on the host: `ssh <host> seldaro train doctor --measure-memcg --local --json`.",
            )
        )
        // The measurement can take a while; tell the user what is happening.
        io.progress("[train] measuring whether CUDA memory is charged to a cgroup (Linux, CUDA)…")
        try {
            run()
        } catch (t: TrainingException) {
            throw CliFailure(t.toCliError())
        } catch (t: ModelLoadException) {
            throw CliFailure(CliError(t.code, t.message ?: t.code, t.hint))
        } catch (t: BundleCorruptException) {
            throw CliFailure(CliError("bundle_corrupt", t.message ?: "the trainer bundle in this build is corrupt", FailureCodes.remedy("bundle_corrupt")))
        }
    }

    // Re-probing takes longer than reading the cached report; say so.
    if (refresh) io.progress("[train] re-reading the host and re-running the probes; this can take a minute…")

    val report = try {
        controller.capabilities(refresh)
    } catch (t: TrainingException) {
        throw CliFailure(t.toCliError())
    } catch (t: ModelLoadException) {
        throw CliFailure(CliError(t.code, t.message ?: t.code, t.hint))
    } catch (t: BundleCorruptException) {
        throw CliFailure(CliError("bundle_corrupt", t.message ?: "the trainer bundle in this build is corrupt", FailureCodes.remedy("bundle_corrupt")))
    }

    // The report is encoded with the same `trainingJson` used for parsing. `.jsonObject` relies on
    // CapabilityReport encoding as a JSON object, which lets the measurement be merged in below.
    val body = trainingJson.encodeToJsonElement(CapabilityReport.serializer(), report).jsonObject
    // Map plus adds the measurement under `memcg_measurement` and replaces any field already using
    // that key; the report is returned unchanged when no measurement was asked for.
    return if (memcg == null) body else JsonObject(body + ("memcg_measurement" to memcg))
}
