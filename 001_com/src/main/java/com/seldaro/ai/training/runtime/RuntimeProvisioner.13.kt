package com.seldaro.ai.training.runtime

import com.russhwolf.settings.Settings
import com.seldaro.ai.engine.inference.InferenceCapabilityProvider
import com.seldaro.ai.platform.AppDirsEnvironment
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.LockUnavailableException
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.freeDiskSpaceBytes
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.HostProbe
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.time.Instant
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Provisions the trainer runtime and records its status.
 */
class RuntimeProvisioner internal constructor(
    private val dirs: TrainingDirs,
    private val capabilities: CapabilityService,
    private val bundle: TrainerBundle,
    private val llama: LlamaCppProvisioner,
    private val hostProbe: HostProbe,
    private val pinsProvider: () -> RuntimePins?,
    private val clock: () -> Instant = { Instant.ofEpochMilli(System.currentTimeMillis()) },
    private val os: DesktopOs = DesktopOs.current,
    private val bundleOwnership: BundleOwnership = BundleOwnership(),
    private val uvBinaryFetcher: UvBinaryFetcher? = null,
    private val pythonResolver: PythonResolver? = null,
) : TrainerRuntime {

    // Starts from the persisted state, so a runtime that is already provisioned reports its status
    // before any provisioning runs.
    private val _status = MutableStateFlow(statusFromState())

    // Windows venvs put the interpreter under Scripts as python.exe; other systems use bin/python.
    private fun venvPython(venvDir: File): File =
        if (os == DesktopOs.WINDOWS) File(File(venvDir, "Scripts"), "python.exe")
        else File(File(venvDir, "bin"), "python")

    private enum class TorchBuild { CPU_ONLY, ACCELERATOR, MISSING, UNKNOWN }


    /** JSON describing the current lock holder (pid, profile and start time). */
    private fun holderJson(profile: String): String {
        val pid = ProcessHandle.current().pid()
        // Double quotes are removed so the profile cannot end the JSON string literal early.
        val safeProfile = profile.replace("\"", "")
        return """{"pid":$pid,"profile":"$safeProfile","since":"${clock()}"}"""
    }

    /** Current clock time as a string. */
    private fun now(): String = clock().toString()

    /** Best-effort failure record (logged when the lock cannot be taken). */
    private suspend fun recordFailure(failure: ProvisionFailure) {
        // A layout that cannot be resolved skips persisting the record, but the status below is
        // still updated.
        val layout = runCatching { dirs.layout() }.getOrNull()
        if (layout != null && layout.runtimeDir.isDirectory) {
            try {
                // If the lock cannot be taken, the failure is only logged and runtime.json is left
                // unchanged.
                LlamaCppProvisioner.provisionLock(layout).withLock(0) {
                    // One timestamp serves both the state update and the record's at field, so the
                    // two always agree.
                    val now = now()
                    RuntimeStateStore(layout.runtimeJson).update(now) { s ->
                        s.copy(
                            failure = FailureRecord(
                                code = failure.code, message = failure.message,
                                step = failure.step.wire, retryable = failure.retryable, at = now,
                            ),
                        )
                    }
                }
            } catch (e: LockUnavailableException) {
                Logger.w("RuntimeProvisioner", "provisioning failure not recorded: ${e.message}")
            }
        }
        val fallback = statusFromState()
        // A Ready status read from state wins over this failure, so a failed retry never hides a
        // runtime that still works.
        _status.value = if (fallback is RuntimeStatus.Ready) fallback else RuntimeStatus.Failed(
            code = failure.code, message = failure.message, retryable = failure.retryable,
        )
    }

    /** Maps an unexpected exception at [step] to a retryable failure. */
    private fun unexpected(step: ProvisionStep, e: Exception): ProvisionFailure {
        // The when has no else branch, so a new step will not compile until it is given a failure
        // code here.
        val code = when (step) {
            ProvisionStep.ADMISSION -> "insufficient_disk"
            ProvisionStep.UV -> "download_failed"
            ProvisionStep.PYTHON -> "python_install_failed"
            ProvisionStep.TRAINER, ProvisionStep.VENV, ProvisionStep.RECORD -> "venv_create_failed"
            ProvisionStep.SYNC, ProvisionStep.ASSERT, ProvisionStep.PROBE -> "lock_sync_failed"
            ProvisionStep.LLAMA -> "llama_fetch_failed"
            ProvisionStep.CONVERT -> "convert_runtime_failed"
        }
        Logger.e("RuntimeProvisioner", "provisioning step ${step.wire} failed unexpectedly", e)
        // Unexpected failures are always retryable; the message reads like "uv: IOException:
        // <message>".
        return ProvisionFailure(
            code = code, message = "${step.wire}: ${e::class.simpleName}: ${e.message}",
            step = step, retryable = true,
        )
    }

    /** User-facing message for a fingerprint mismatch. */
    private fun corruptMessage(check: BundleCheck.Corrupt): String =
        "the extracted trainer at ${check.dir} no longer matches the app's bundle " +
            "(${check.describe()}); run `seldaro train setup` to re-extract it"


    // Holds either a linked value or the LinkageError from linking it, so a failed link is cached
    // instead of retried.
    private class BootstrapLinkage(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        /**
         * A cached error is rethrown on every call, so each later use fails the same way.
         */
        fun get(): Any? = if (error != null) throw error else value
    }

    companion object {
        fun create(
            settings: Settings?,
            inference: InferenceCapabilityProvider? = null,
            environment: AppDirsEnvironment = AppDirsEnvironment.System,
        ): TrainingRuntimeGraph {
            val dirs = TrainingDirs(environment, settings)
            val bundle = TrainerBundle()
            // Bundle pins are resolved lazily; null when they cannot be read.
            val pins = lazy { runCatching { RuntimePins.fromBundle(bundle) }.getOrNull() }
            val host = HostProbe()
            // All three components share one lazy pins value and one host probe, so the bundle is
            // read at most once and a failed read stays null for this graph.
            val llama = LlamaCppProvisioner(
                llamaDirProvider = { dirs.llamaCppDir() },
                pinsProvider = { pins.value },
                hostProbe = host,
            )
            val capabilities = CapabilityService(
                capabilityDirProvider = { dirs.capabilityDir() },
                pinsProvider = { pins.value },
                bundle = bundle,
                hostProbe = host,
                llamaCpp = llama,
                inference = inference,
                settings = settings,
            )
            val provisioner = RuntimeProvisioner(
                dirs = dirs,
                capabilities = capabilities,
                bundle = bundle,
                llama = llama,
                hostProbe = host,
                pinsProvider = { pins.value },
            )
            return TrainingRuntimeGraph(dirs, bundle, llama, capabilities, provisioner)
        }

        private fun windowsPathFacts(
            parentEnv: Map<String, String>,
            hints: HostHints,
        ): WindowsPathFacts {
            val longPathsEnabled = hints.longPathsEnabled
            // Windows environment variable names are case-insensitive, so the first key matching
            // SystemDrive in any case is used; the result is null when none is present.
            val systemDrive = parentEnv.entries
                .firstOrNull { (key, _) -> key.equals("SystemDrive", ignoreCase = true) }
                ?.value
            return WindowsPathFacts(
                longPathsEnabled = longPathsEnabled,
                systemDrive = systemDrive,
            )
        }

        /** Free space on the volume holding [file], or null when unknown. */
        private fun diskFreeBytes(file: File): Long? =
            freeDiskSpaceBytes(file.path)

        /** The record for [name] in [state], or null if absent. */
        private fun profileFor(state: RuntimeState, name: String): ProfileRecord? =
            state.profiles[name]

        /**
         * Index of the first [LongPathOutcome] type that [value] matches, searching from
         * [startIndex], through a cached `SwitchBootstraps.typeSwitch` call site.
         */
        private fun outcomeIndex(value: Any?, startIndex: Int): Int {
            // Cell 4 caches the call site for this switch; the first caller links it.
            var linked = cells.get(4)
            if (linked == null) {
                linked = try {
                    // The labels are matched in this order, so the result is 0, 1 or 2. By
                    // typeSwitch's rules a null value gives -1 and no match gives 3.
                    keep(4, site(handle(), MethodHandles.lookup(), "typeSwitch", switchType(), LongPathOutcome.NotNeeded::class.java, LongPathOutcome.Relocated::class.java, LongPathOutcome.PathTooLong::class.java), null)
                } catch (error: LinkageError) {
                    keep(4, null, error)
                }
            }
            return try {
                (linked.get() as CallSite).target.invokeExact(value, startIndex) as Int
            } catch (thrown: Throwable) {
                pass(thrown)
            }
        }

        private fun handle(): MethodHandle {
            // Cell 5 caches the typeSwitch bootstrap handle, or the error from looking it up.
            var linked = cells.get(5)
            return if (linked != null) linked.get() as MethodHandle
            else try {
                val lookup = MethodHandles.lookup()
                linked = keep(5, lookup.findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
                linked.get() as MethodHandle
            } catch (error: ReflectiveOperationException) {
                // The reflective exception becomes a LinkageError so it fits the cache.
                linked = keep(5, null, failure(error))
                throw linked.get() as Throwable
            } catch (error: LinkageError) {
                linked = keep(5, null, error)
                throw linked.get() as Throwable
            }
        }

        private fun bootstrapType(): MethodType {
            val parameterTypes: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
            return MethodType.methodType(CallSite::class.java, parameterTypes)
        }

        private fun switchType(): MethodType {
            val parameterTypes: Array<Class<*>> = arrayOf(Any::class.java, Int::class.java)
            return MethodType.methodType(Int::class.java, parameterTypes)
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first stored result
         * wins and every caller gets that same result.
         */
        private fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
            cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
            return cells.get(cell)!!
        }

        private fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            val callSite = bootstrap.invokeWithArguments(*arguments)
            if (callSite !is CallSite) throw ClassCastException()
            val expectedType = arguments[2]
            // arguments[2] is the requested MethodType, which sits after the lookup and the name;
            // a target of another type is rejected.
            if (callSite.target.type() != expectedType) throw WrongMethodTypeException()
            callSite
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        private fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            // The bootstrap must take at least a Lookup and one more argument, with the Lookup
            // first.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                throw BootstrapMethodError()
            }
            val type = arguments[2] as Class<*>
            // identity(type).invoke converts the bootstrap result to the requested class, unboxing
            // it when that class is primitive.
            MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        private fun failure(thrown: ReflectiveOperationException): LinkageError {
            // An existing LinkageError cause is returned as is; otherwise, for example,
            // NoSuchMethodException becomes NoSuchMethodError with the original chained as cause.
            val failureCause = thrown.cause as? LinkageError
            if (failureCause != null) return failureCause
            val resultFailure: LinkageError = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            resultFailure.initCause(thrown.cause ?: thrown)
            return resultFailure
        }

        private fun rethrow(thrown: Throwable): Nothing = throw thrown

        private fun pass(thrown: Throwable): Nothing = throw thrown

        private val cells = AtomicReferenceArray<BootstrapLinkage>(10)
    }
}
