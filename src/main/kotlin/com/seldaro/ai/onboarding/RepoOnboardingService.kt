package com.seldaro.ai.onboarding

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import java.util.concurrent.CancellationException

/**
 * Repo onboarding as a guided tour of *grounded answers*: each stop is a
 * question about the repository, answered here by real retrieval rather than
 * an invented description.
 *
 * Two things make it more than a paging listing:
 *  - **Fixed curriculum order.** The stops always come in the same order,
 *    from what the project is down to why it looks the way it does.
 *  - **Named gaps over silent holes.** A stop that retrieval can't ground is
 *    not dropped and not padded out with a guess. It stays in the tour, labelled
 *    with the reason it is missing.
 *
 * The tour renders to self-contained Markdown.
 *
 * Retrieval goes through a [PackSource] so the compiler is testable without an
 * index.
 */
class RepoOnboardingService(
    private val packs: PackSource,
) {
    constructor(contextPackService: ContextPackService) : this(object : PackSource {
        override suspend fun pack(query: String, scope: PackScope, tokenBudget: Int): String? =
            contextPackService.buildPack(
                query = query,
                scope = scope,
                tokenBudget = tokenBudget,
            )
    })

    /**
     * One step of the tour. [body] is null precisely when the index could not
     * ground it — [unavailableReason] then says why.
     */
    data class TourStop(
        val id: String,
        val title: String,
        val question: String,
        val query: String,
        val body: String? = null,
        val unavailableReason: String? = null,
    ) {
        // A present but empty body still counts as grounded. buildTour never produces one, because
        // blank packs become reasons.
        val isGrounded: Boolean get() = body != null
    }

    data class RepoTour(
        val projectLabel: String,
        val stops: List<TourStop>,
    ) {
        /**
         * This feeds the "N of M steps found evidence" line in renderMarkdown.
         */
        val groundedStops: Int get() = stops.count { it.isGrounded }
    }

    /**
     * Assembles the tour for [scope] in the fixed curriculum order. Each stop is
     * budgeted separately, with at least [MIN_STOP_BUDGET] tokens.
     */
    suspend fun buildTour(
        scope: PackScope,
        projectLabel: String,
        tokenBudgetPerStop: Int = DEFAULT_STOP_BUDGET,
    ): RepoTour {
        // Budgets below the floor are raised, never rejected: 500 becomes 1000, while 1200 passes
        // through unchanged.
        val budget = tokenBudgetPerStop.coerceAtLeast(MIN_STOP_BUDGET)
        // map keeps CURRICULUM order and queries one stop at a time, so the tour always has
        // exactly one stop per spec, in that order.
        val stops = CURRICULUM.map { spec ->
            val raw = try {
                packs.pack(spec.query, scope, budget)
            } catch (e: CancellationException) {
                // A cancelled tour must stay cancelled rather than turn into
                // unavailable stops.
                throw e
            } catch (_: Exception) {
                // Any other failure marks only this stop as unavailable, so one failing query
                // cannot abort the tour. The exception itself is dropped.
                null
            }
            when {
                raw == null -> spec.toStop(unavailableReason = "This step could not be assembled from the local index.")
                // This runs only after the null case, so raw is non-null here. Whitespace-only
                // output counts as empty.
                raw.isBlank() -> spec.toStop(unavailableReason = "The local index returned nothing for this step.")
                // A pack that starts with "No context found" is a message, not evidence. It
                // becomes the stop's reason word for word and never counts as grounded.
                raw.startsWith("No context found") -> spec.toStop(unavailableReason = raw)
                else -> spec.toStop(body = raw)
            }
        }
        return RepoTour(projectLabel = projectLabel, stops = stops)
    }

    /**
     * Renders the tour as self-contained Markdown: a heading, a note on how many
     * steps found evidence, then one section per stop with its body or the
     * reason it is missing.
     */
    fun renderMarkdown(tour: RepoTour): String {
        // The header is built first so the grounded count sits above every section. trimEnd then
        // drops the final newline.
        return buildString {
            append("# Getting started with ${tour.projectLabel}\n\n")
            append(
                "_Assembled on this machine from the local code index — " +
                    "${tour.groundedStops} of ${tour.stops.size} steps found evidence. Treat it as a " +
                    "map, not as documentation: anything the index has not seen is missing here, " +
                    "not absent from the repo._\n",
            )
            for (stop in tour.stops) {
                append("\n## ${stop.title}\n")
                append("_${stop.question}_\n\n")
                // buildTour always sets exactly one of body or reason. A stop built with neither
                // renders an empty section.
                append(stop.body ?: stop.unavailableReason.orEmpty())
                append('\n')
            }
        }.trimEnd()
    }

    private data class StopSpec(
        val id: String,
        val title: String,
        val question: String,
        val query: String,
    ) {
        /**
         * Both parameters default to null. Callers in this class pass exactly one of them.
         */
        fun toStop(body: String? = null, unavailableReason: String? = null): TourStop =
            TourStop(id, title, question, query, body, unavailableReason)
    }

    /** Seam over [ContextPackService.buildPack] so the compiler is unit-testable. */
    fun interface PackSource {
        suspend fun pack(query: String, scope: PackScope, tokenBudget: Int): String?
    }

    companion object {
        const val DEFAULT_STOP_BUDGET = 1_200
        private const val MIN_STOP_BUDGET = 1_000

        /**
         * The curriculum, in the order a developer should meet a codebase:
         * what it is, then how it is laid out, then how a request moves through
         * it, then the rules contributors have to follow, then the tests, and
         * only then *why* it ended up this shape.
         *
         * The queries are plain descriptions rather than lists of likely file
         * names.
         */
        private val CURRICULUM: List<StopSpec> = listOf(
            StopSpec(
                "overview", "What this project is",
                "What does this codebase do, and where does execution start?",
                "project overview entry point main application startup",
            ),
            StopSpec(
                "layout", "How the code is organised",
                "What are the modules and packages, and what lives where?",
                "module structure package layout directory organisation",
            ),
            StopSpec(
                "flow", "How work moves through it",
                "How does a request or a user action travel through the layers?",
                "request handling data flow service repository controller",
            ),
            StopSpec(
                "conventions", "Conventions you must follow",
                "What patterns and rules does this codebase expect of new code?",
                "coding conventions style guide contributing rules patterns",
            ),
            StopSpec(
                "tests", "How to run and write tests",
                "How do I run the test suite, and where do new tests go?",
                "test suite run tests testing setup assertions",
            ),
            StopSpec(
                "decisions", "Why it looks like this",
                "What decisions shaped the current design?",
                "architecture decision rationale design decision tradeoff",
            ),
        )
    }
}
