package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import kotlinx.coroutines.channels.ProducerScope
import java.io.File

class RuntimeProvisioner(private val timeouts: ProvisionTimeouts = ProvisionTimeouts()) : TrainerRuntime {

    private inner class Run(
        private val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val store: RuntimeStateStore,
        private val key: String,
    ) {
        // ---- venv ------------------------------------------------------------------------------

        /**
         * Create one profile's venv, or reuse it when its record already marks the venv step
         * done for this lock and venv path and its interpreter exists.
         */
        suspend fun venv(uv: UvTool, python: File, extracted: ExtractedBundle, profile: String, backend: String, failureCode: String): ProfileRecord {
            // The convert profile reports both its venv and sync work under the CONVERT step.
            val step = if (profile == "convert") ProvisionStep.CONVERT else ProvisionStep.VENV

            val lockName = ProfileResolver.lockFileName(profile, key)
            val lockFile = File(File(extracted.dir, "locks"), lockName)
            // The lock's sha comes from the bundle manifest and only counts when the lock file is present.
            val lockSha = extracted.manifest.file("locks/$lockName")?.sha256?.takeIf { lockFile.isFile }
                ?: throw ProvisionFailure(
                    "unsupported_host",
                    "the trainer bundle has no lock for $profile on $key (locks/$lockName)",
                    step, false,
                )

            // The venv directory is keyed by the lock's sha, so a changed lock gets a new
            // directory and the old record no longer matches.
            val venvDir = layout.venvDir(profile, lockSha)
            val venvPy = venvPython(venvDir)

            // Reuse only what the record says was built for this lock and venv path.
            val recorded = store.read().profiles[profile]?.takeIf { it.lockSha256 == lockSha && it.venv == venvDir.path }
            begin(step, "venv ${venvDir.name}")
            // A missing interpreter forces a rebuild even when the record says the venv step is
            // done.
            if (recorded != null && recorded.done(ProvisionStep.VENV.wire) && venvPy.isFile) {
                out.send(step.progress("venv ${venvDir.name} already exists"))
                return recorded
            }

            val created = uv.run(
                listOf("venv", venvDir.path, "--python", python.path, "--clear", "--no-project", "--no-config"),
                timeouts.venvMillis,
            )
            // uv can exit successfully without leaving the interpreter, so its presence is checked
            // too.
            if (!created.succeeded || !venvPy.isFile) {
                throw ProvisionFailure(
                    failureCode,
                    if (!created.succeeded) created.why("uv venv ${venvDir.name}", timeouts.venvMillis) else "uv venv reported success but $venvPy is missing",
                    step, true,
                    created.tail(),
                )
            }

            val now = now()
            // The fresh record lists only the venv step, so a rebuilt venv always goes through
            // sync again.
            val fresh = ProfileRecord(profile, backend, key, lockName, lockSha, venvDir.path, venvPy.path, mapOf(ProvisionStep.VENV.wire to now))
            // This replaces any earlier record for the profile, dropping the steps it had marked
            // done.
            store.update(now) { it.copy(profiles = it.profiles + (profile to fresh)) }
            return fresh
        }

        // ---- sync ------------------------------------------------------------------------------

        suspend fun sync(uv: UvTool, rec: ProfileRecord, extracted: ExtractedBundle, failureCode: String): ProfileRecord {
            val step = if (rec.profile == "convert") ProvisionStep.CONVERT else ProvisionStep.SYNC

            // The record alone decides the skip. It comes from venv(), which already matched the
            // lock and venv path.
            if (rec.done(ProvisionStep.SYNC.wire)) {
                out.send(step.progress("${rec.lock} already synced"))
                return rec
            }

            begin(step, "uv pip sync --require-hashes ${rec.lock} (this downloads the ${rec.profile} packages)")
            val lockFile = File(File(extracted.dir, "locks"), rec.lock)
            val synced = uv.run(
                listOf("pip", "sync", "--require-hashes", "--python", rec.python, "--no-config", lockFile.path),
                timeouts.syncMillis,
            )
            if (!synced.succeeded) {
                val tail = synced.tail()
                // A hash mismatch in uv's output is reported as an integrity failure.
                val integrity = tail?.contains("hash mismatch", ignoreCase = true) ?: false
                // The fourth argument is false only for a hash mismatch and true for every other
                // sync failure.
                throw ProvisionFailure(
                    if (integrity) "integrity_mismatch" else failureCode,
                    synced.why("uv pip sync ${rec.lock}", timeouts.syncMillis),
                    step,
                    !integrity,
                    tail,
                )
            }
            return mark(rec, ProvisionStep.SYNC.wire)
        }
    }
}
