package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.TrainingHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

@Composable
private fun CancelDialogContent(modeState: MutableState<StopMode>) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        CancelChoice(
            title = "Stop and keep a checkpoint",
            detail = "saves progress first so the run can be resumed (recommended)",
            selected = modeState.value == StopMode.CHECKPOINT,
            tag = "ai.training.cancel.checkpoint",
            onSelect = remember { { modeState.value = StopMode.CHECKPOINT } },
        )
        CancelChoice(
            title = "Stop now",
            detail = "stops immediately; progress since the last checkpoint is lost",
            selected = modeState.value == StopMode.NOW,
            tag = "ai.training.cancel.now",
            onSelect = remember { { modeState.value = StopMode.NOW } },
        )
    }
}

@Composable
private fun ConfirmStopButton(onConfirm: (StopMode) -> Unit, modeState: MutableState<StopMode>) =
    DangerButton("Stop training", remember(onConfirm) { { onConfirm(modeState.value) } })

@Composable
private fun KeepRunningButton(onDismiss: () -> Unit) = SecondaryButton("Keep running", onDismiss)

// Lazily linked bootstrap results, kept once per cell together with any linkage failure.
private class BootstrapLink private constructor(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<BootstrapLink>(2)

        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLink {
            // Only the first result stored in a cell is kept, so racing callers all get the same
            // value or error. A stored failure is rethrown on every later call instead of linking
            // again.
            cells.compareAndSet(cell, null, BootstrapLink(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made is CallSite) {
                    // arguments[2] is the site type. A target of another type would fail
                    // invokeExact on every use, so it is rejected here at link time.
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    made
                } else {
                    throw ClassCastException()
                }
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                // The identity handle casts the result to the expected class. A wrong type throws
                // ClassCastException, which is wrapped in BootstrapMethodError below.
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A cause that is already a LinkageError is returned unchanged, keeping its exact
            // type.
            if (cause is LinkageError) {
                return cause
            }
            val error = when (thrown) {
                is IllegalAccessException -> IllegalAccessError(thrown.message)
                is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                else -> IncompatibleClassChangeError(thrown.message)
            }
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        /**
         * T is erased, so the cast never fails. Any throwable, checked ones included, is rethrown
         * unwrapped; callers write throw only to satisfy the compiler.
         */
        fun <T : Throwable> pass(thrown: Throwable): Nothing {
            @Suppress("UNCHECKED_CAST")
            throw thrown as T
        }
    }
}

// Type switch over the TrainingHost subtypes, linked on first use.
private fun typeSwitchSite(value: Any?, cachedIndex: Int): Int {
    var linked = BootstrapLink.cells.get(0)
    if (linked == null) {
        linked = try {
            BootstrapLink.keep(0, BootstrapLink.site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchSiteType(), TrainingHost.Local::class.java, TrainingHost.Remote::class.java), null)
        } catch (error: LinkageError) {
            BootstrapLink.keep(0, null, error)
        }
    }
    // Labels are Local then Remote, so the result is 0 for Local, 1 for Remote, 2 for any other
    // value and -1 for null. Labels before cachedIndex are skipped. The call types must match
    // typeSwitchSiteType exactly for invokeExact.
    return try {
        (linked.get() as CallSite).target.invokeExact(value, cachedIndex) as Int
    } catch (thrown: Throwable) {
        throw BootstrapLink.pass<RuntimeException>(thrown)
    }
}

private fun typeSwitchHandle(): MethodHandle {
    var linked = BootstrapLink.cells.get(1)
    if (linked == null) {
        linked = try {
            // The type must match typeSwitch's signature, or findStatic throws and the mapped
            // error is cached.
            BootstrapLink.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", typeSwitchBootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            BootstrapLink.keep(1, null, BootstrapLink.failure(error))
        } catch (error: LinkageError) {
            BootstrapLink.keep(1, null, error)
        }
    }
    return linked.get() as MethodHandle
}

private fun typeSwitchBootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    MethodHandles.Lookup::class.java,
    String::class.java,
    MethodType::class.java,
    Array<Any>::class.java,
)

private fun typeSwitchSiteType(): MethodType = MethodType.methodType(
    Int::class.javaPrimitiveType,
    Any::class.java,
    Int::class.javaPrimitiveType,
)
