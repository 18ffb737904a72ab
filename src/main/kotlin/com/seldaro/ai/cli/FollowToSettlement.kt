/*
 * Turns a live trainer event stream into a command result. The job's events and a stop signal are
 * merged into one stream of follow items. Each item goes to the io as it arrives, and every job id
 * named is remembered. The follow ends on the stream's Finished item or on a Stop. The last named
 * job is then read back from the controller, and settlementOutcome decides the JSON or the
 * failure. Training, model-load and bundle errors are converted to CliFailure, and the signal is
 * always released.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.runtime.BundleCorruptException
import java.util.LinkedHashSet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Follows an open event stream until the job settles or the signal stops the
 * follow, then returns the settlement outcome for the last job the stream named.
 */
internal suspend fun followToSettlement(
  io: TrainingCommandIo,
  controller: TrainingController,
  handle: Flow<TrainerEvent>,
  resultKey: String,
  shutdown: FollowSignal,
  knownJobId: String? = null,
  disposeNotice: () -> String = { "stopped following; the job continues on its owner" },
): JsonElement {
  val narrator = EventNarrator(resultKey)
  // Insertion-ordered and duplicate-free: a job named again keeps its first position, so
  // lastOrNull below gives the newest distinct job, not the one in the latest event.
  val jobs = LinkedHashSet<String>()
  // Seeded first so that a stream naming no job still settles on the known one.
  knownJobId?.let { jobs += it }
  // settlementOutcome consults this only when the stored job is not in a terminal state.
  var stoppedBySignal = false
  // The try covers both the follow and the settlement, so exceptions from either are converted.
  // The finally also runs when settlementOutcome throws its own CliFailure.
  try {
    coroutineScope {
      // The watcher completes `stop` on a signal; it is cancelled once the
      // collect below ends so it does not keep this scope alive.
      val stop = CompletableDeferred<Unit>()
      val watcher = launch { shutdown.watch(stop) }
      // merge collects both cold flows concurrently and passes items on in arrival order.
      // takeWhile cancels both at the first Finished or Stop, so the item that ends the follow
      // never reaches onEvent.
      val upstream = flow { forwardEvents(handle) }
      val stops = flow { stopWhenSignalled(stop) }
      // A signal and the stream's own end are the two ways out.
      merge(upstream, stops)
        .takeWhile(::continueFollowing)
        .collect { event -> io.onEvent(narrator, jobs, event) }
      // Checked once the collect has ended, so a signal that completed `stop` before then is
      // reported as a signal stop.
      if (stop.isCompleted) {
        stoppedBySignal = true
        // The notice carries the result key as a prefix, so trainRun prints '[train] ' before it.
        io.progress("[$resultKey] ${disposeNotice()}")
      }
      watcher.cancel()
    }
    // An empty set here means neither the caller nor the stream supplied a job id.
    val jobId =
      jobs.lastOrNull()
        ?: throw CliFailure(CliError("internal", "The job stream ended before it named a job."))
    // A job the controller no longer returns is reported as not found rather than settled.
    val summary = controller.get(jobId)?.summary ?: throw CliFailure(jobNotFound(jobId))
    // toList keeps first-seen order, so the payload lists the followed jobs in the order they
    // appeared.
    return settlementOutcome(summary, jobs.toList(), stoppedBySignal)
  } catch (refused: TrainingException) {
    // A refusal keeps its own code and wording through toCliError.
    throw CliFailure(refused.toCliError())
  } catch (e: ModelLoadException) {
    // A missing message falls back to the code itself, and the exception's hint is carried over.
    throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
  } catch (e: BundleCorruptException) {
    // Carry the catalog's remedy for the code.
    throw CliFailure(
      CliError(
        "bundle_corrupt",
        e.message ?: "the trainer bundle in this build is corrupt",
        FailureCodes.remedy("bundle_corrupt"),
      )
    )
  } finally {
    // Closed on every path out.
    shutdown.handlerFinished()
    // handlerFinished always runs before close, on success, on each mapped failure and on any
    // other exception.
    shutdown.close()
  }
}

/** Feeds the job's events into the follow as [FollowItem.Event]s, then [FollowItem.Finished]. */
private suspend fun FlowCollector<FollowItem>.forwardEvents(events: Flow<TrainerEvent>) =
  UpstreamFollowProducer(events)(this)

/** Emits [FollowItem.Stop] once [stop] completes. */
private suspend fun FlowCollector<FollowItem>.stopWhenSignalled(stop: CompletableDeferred<Unit>) =
  FollowStopsProducer(stop)(this)

/** The follow goes on while items are job events; Finished or Stop ends it. */
private suspend fun continueFollowing(item: FollowItem): Boolean = FollowEventFilter()(item)

/** Records the item's job and prints or forwards the event. */
private suspend fun TrainingCommandIo.onEvent(narrator: EventNarrator, jobs: LinkedHashSet<String>, item: FollowItem) =
  FollowCollector(this, narrator, jobs).emit(item)

/** Completes [stop] when the signal fires. */
internal suspend fun FollowSignal.watch(stop: CompletableDeferred<Unit>) = FollowSignalWatcher(this, stop)()
