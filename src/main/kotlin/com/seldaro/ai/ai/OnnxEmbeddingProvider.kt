package com.seldaro.ai.ai

import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.seldaro.ai.platform.Logger
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.sqrt

/**
 * [EmbeddingProvider] backed by a locally-installed sentence/passage embedding model run with
 * ONNX Runtime.
 *
 * It owns the FULL tokenize → tensor → run → pool → normalize pipeline; the literal interface of
 * a model is resolved from metadata ([OnnxModelSpec]) inside this one provider, so callers stay
 * model-agnostic. The KNOWN-supported models are `bge-small-en-v1_5-int8` (CLS-pooled, 384-dim)
 * and `nomic-embed-text-v1_5-fp16` (mean-pooled, 768-dim, `search_document: ` prefix);
 * pooling/dims/prefix/max-seq are per-spec so further models can be added to [SUPPORTED] without
 * touching the pipeline. A model dir is recognised only once a sibling `tokenizer.json` is on disk
 * next to `model.onnx`.
 *
 * **Offline & absence-honest.** No network on the embed path: the model + tokenizer are local.
 * When no supported embedder is installed [embed] fails with an [IllegalStateException]
 * ([isAvailable] reports whether one is) — never a silent zero-vector.
 *
 * The session and tokenizer are loaded lazily and cached; loading and inference run on
 * [ioDispatcher], never the caller's thread.
 */
class OnnxEmbeddingProvider(
    private val modelsDir: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : EmbeddingProvider {
    override val id: String = "onnx"

    // Last resolved embedder. Drives [dims]/[model] without a suspend; `null` until a model is
    // discovered, and reset to `null` by [isAvailable] when nothing is installed.
    @Volatile
    private var resolvedSpec: OnnxModelSpec? = null

    private val loadMutex = Mutex()

    // Held for the whole load-and-run of an embed, and by [close], so a model is never closed or
    // swapped while inference still uses it. Always taken before [loadMutex].
    private val runMutex = Mutex()

    @Volatile
    private var loaded: LoadedModel? = null

    /**
     * Reports DEFAULT_DIMS until a model has been resolved, and again after isAvailable finds
     * none.
     */
    override val dims: Int
        get() = resolvedSpec?.dims ?: DEFAULT_DIMS

    override val model: String
        get() = "onnx/${resolvedSpec?.catalogId ?: "none"}"

    /** True iff a model.onnx + tokenizer.json pair for a known embedder is installed. */
    override suspend fun isAvailable(): Boolean =
        withContext(ioDispatcher) {
            val found = resolveInstalled()
            // Overwritten on every check, so it becomes null once the model files are gone.
            resolvedSpec = found?.spec
            found != null
        }

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // Returns before resolution, so an empty batch succeeds even when no embedder is
        // installed.
        if (texts.isEmpty()) return emptyList()
        val installed =
            resolveInstalled()
                ?: throw IllegalStateException(
                    "No installed ONNX embedder with a tokenizer under $modelsDir — install " +
                        "bge-small-en-v1_5-int8 or nomic-embed-text-v1_5-fp16 (with tokenizer.json) first.",
                )
        // Recorded before inference so [dims] and [model] describe the vectors this call returns.
        resolvedSpec = installed.spec
        return withContext(ioDispatcher) {
            runMutex.withLock {
                val lm = ensureLoaded(installed)
                runEmbed(lm, texts)
            }
        }
    }

    /** Release the ORT session + tokenizer. Safe to call repeatedly. */
    suspend fun close() {
        // Held so close cannot interleave with a running embed or with ensureLoaded swapping or
        // loading a model.
        runMutex.withLock {
            loadMutex.withLock {
                loaded?.close()
                loaded = null
            }
        }
    }

    // ---- Model resolution + lazy load ---------------------------------------------------------

    /**
     * The first [SUPPORTED] embedder whose on-disk dir holds BOTH `model.onnx` AND its
     * `tokenizer.json`. A supported weight with no tokenizer is NOT resolvable — logged so the
     * operator knows a re-install pulls the tokenizer, rather than the model silently not showing
     * up as available.
     */
    private fun resolveInstalled(): InstalledModel? {
        // Order matters. The first match in SUPPORTED wins, so bge is chosen over nomic when both
        // are installed.
        for (spec in SUPPORTED) {
            val dir = File(modelsDir, spec.catalogId)
            val weights = File(dir, WEIGHT_FILE)
            val tokenizer = File(dir, TOKENIZER_FILE)
            if (weights.isFile && tokenizer.isFile) return InstalledModel(spec, dir)
            // A weight file without a tokenizer is logged and skipped, and the search continues
            // with the next spec.
            if (weights.isFile && !tokenizer.isFile) {
                Logger.w(
                    "OnnxEmbeddingProvider",
                    "Embedder '${spec.catalogId}' has $WEIGHT_FILE but no $TOKENIZER_FILE — skipping it; " +
                        "a re-install fetches the tokenizer sibling.",
                )
            }
        }
        return null
    }

    private suspend fun ensureLoaded(installed: InstalledModel): LoadedModel {
        // Lock-free fast path that reads the @Volatile field, so repeated embeds with the same
        // model never touch the mutex.
        loaded?.let { cur -> if (cur.spec.catalogId == installed.spec.catalogId) return cur }
        return loadMutex.withLock {
            // Checked again under the lock because another coroutine may have loaded this model
            // while we waited. The `return cur` leaves withLock, which releases the mutex.
            loaded?.let { cur -> if (cur.spec.catalogId == installed.spec.catalogId) return cur }
            // A different model was resolved, so the old session and tokenizer are released before
            // the new one is loaded. Only one model is ever held.
            loaded?.close()
            loaded = null
            val fresh = loadModel(installed)
            loaded = fresh
            fresh
        }
    }

    /** Build the DJL [HuggingFaceTokenizer] + the ORT [OrtSession] + read the session input names. */
    private fun loadModel(installed: InstalledModel): LoadedModel {
        val spec = installed.spec
        val dir = installed.dir
        Logger.i("OnnxEmbeddingProvider", "Loading ONNX embedder '${spec.catalogId}' from ${dir.absolutePath}")
        val tokenizer =
            HuggingFaceTokenizer.builder()
                .optTokenizerPath(File(dir, TOKENIZER_FILE).toPath())
                .optAddSpecialTokens(true)
                .optTruncation(true)
                .optMaxLength(spec.maxSeq)
                .optPadding(true)
                .build()
        // getEnvironment returns the shared process-wide environment, so it is not closed here.
        // Only the session is owned.
        val env = OrtEnvironment.getEnvironment()
        val session = env.createSession(File(dir, WEIGHT_FILE).absolutePath, OrtSession.SessionOptions())
        val inputNames = session.inputNames
        Logger.i(
            "OnnxEmbeddingProvider",
            "Loaded '${spec.catalogId}' — ONNX inputs: $inputNames",
        )
        return LoadedModel(spec, session, tokenizer, inputNames)
    }

    // ---- The ONE pipeline: tokenize → tensors → run → pool → normalize (model-AGNOSTIC) -------

    private fun runEmbed(
        lm: LoadedModel,
        texts: List<String>,
    ): List<FloatArray> {
        val spec = lm.spec
        // Per-model document prefix (nomic needs `search_document: `; bge needs none) — applied
        // here so the engine features stay model-agnostic.
        val prefixed = if (spec.documentPrefix.isEmpty()) texts else texts.map { spec.documentPrefix + it }

        val encodings = lm.tokenizer.batchEncode(prefixed)
        val batch = encodings.size
        // Never empty here, because embed returns early on an empty list, so maxOf cannot throw.
        val seqLen = encodings.maxOf { it.ids.size }

        // Rows shorter than seqLen keep trailing zeros. Their mask is 0, so pooling ignores them.
        val inputIds = Array(batch) { LongArray(seqLen) }
        val attentionMask = Array(batch) { LongArray(seqLen) }
        val tokenTypeIds = Array(batch) { LongArray(seqLen) }
        for (i in 0 until batch) {
            val e = encodings[i]
            val ids = e.ids
            val mask = e.attentionMask
            val types = e.typeIds
            for (j in ids.indices) {
                inputIds[i][j] = ids[j]
                attentionMask[i][j] = mask[j]
                tokenTypeIds[i][j] = types[j]
            }
        }

        val env = OrtEnvironment.getEnvironment()
        val idTensor = OnnxTensor.createTensor(env, inputIds)
        val maskTensor = OnnxTensor.createTensor(env, attentionMask)
        var typeTensor: OnnxTensor? = null
        try {
            val feeds = LinkedHashMap<String, OnnxTensor>()
            feeds[INPUT_IDS] = idTensor
            feeds[ATTENTION_MASK] = maskTensor
            // token_type_ids is fed only when the session declares it, because some exports take
            // just ids and mask.
            if (lm.inputNames.contains(TOKEN_TYPE_IDS)) {
                val t = OnnxTensor.createTensor(env, tokenTypeIds)
                typeTensor = t
                feeds[TOKEN_TYPE_IDS] = t
            }

            // Returning inside use means pooling finishes before the result's native outputs are
            // closed.
            lm.session.run(feeds).use { result ->
                val hidden = extractHiddenState(result)
                return poolAndNormalize(spec, hidden, attentionMask)
            }
        } finally {
            // Each close is wrapped on its own so one failure cannot leave the other tensors open.
            runCatching { idTensor.close() }
            runCatching { maskTensor.close() }
            runCatching { typeTensor?.close() }
        }
    }

    /**
     * The encoder's per-token hidden states `[batch][tokens][hidden]`. Prefers the canonical
     * `last_hidden_state` output, else `token_embeddings`, else the first output whose value is a
     * 3-D tensor — resolved by name, never by a fixed index, so a model exporting its outputs in a
     * different order still yields the right tensor.
     */
    private fun extractHiddenState(result: OrtSession.Result): Array<Array<FloatArray>> {
        val byName: OnnxValue? =
            HIDDEN_STATE_NAMES.firstNotNullOfOrNull { name ->
                result.get(name).orElse(null)
            }
        // Fallback is the first output whose tensor shape has rank 3, [batch][tokens][hidden].
        // Outputs that are not tensors are skipped.
        val value: OnnxValue =
            byName ?: result.firstOrNull { (_, v) -> (v as? OnnxTensor)?.info?.shape?.size == 3 }?.value
                ?: throw IllegalStateException(
                    "ONNX embedder produced no 3-D last_hidden_state output " +
                        "(outputs: ${result.map { it.key }}).",
                )
        @Suppress("UNCHECKED_CAST")
        return value.value as Array<Array<FloatArray>>
    }

    /** Pool each row to one vector per the spec (CLS vs attention-mask mean), then L2-normalize. */
    private fun poolAndNormalize(
        spec: OnnxModelSpec,
        hidden: Array<Array<FloatArray>>,
        attentionMask: Array<LongArray>,
    ): List<FloatArray> {
        return hidden.mapIndexed { row, tokens ->
            val pooled =
                when (spec.pooling) {
                    // Copied so the pooled vector never aliases the hidden-state array, since
                    // l2Normalize returns its input unchanged for a zero vector.
                    Pooling.CLS -> tokens[0].copyOf()
                    Pooling.MEAN -> meanPool(tokens, attentionMask[row])
                }
            l2Normalize(pooled)
        }
    }

    /**
     * Attention-mask-weighted mean over the token axis: `sum(hidden * mask) / sum(mask)`. Padded
     * tokens carry a 0 mask so they are excluded from both the sum and the count.
     */
    private fun meanPool(
        tokens: Array<FloatArray>,
        mask: LongArray,
    ): FloatArray {
        val dim = tokens.firstOrNull()?.size ?: 0
        // Accumulates in doubles to limit float rounding over long sequences. Example: tokens
        // [2,0], [4,2], [9,9] with mask [1,1,0] give [6,2]/2 = [3,1].
        val acc = DoubleArray(dim)
        var maskSum = 0.0
        for (t in tokens.indices) {
            val m = mask[t]
            if (m == 0L) continue
            maskSum += m
            val vec = tokens[t]
            for (d in 0 until dim) acc[d] += vec[d] * m
        }
        // If every mask entry is 0 the result is a zero vector rather than NaN from dividing by
        // zero.
        return FloatArray(dim) { d -> if (maskSum > 0.0) (acc[d] / maskSum).toFloat() else 0f }
    }

    private fun l2Normalize(vec: FloatArray): FloatArray {
        var sumSq = 0.0
        for (v in vec) sumSq += v.toDouble() * v
        val norm = sqrt(sumSq)
        // A zero vector is returned as is, since dividing by a zero norm would give NaN.
        if (norm == 0.0) return vec
        // Example: [3,4] has norm 5 and becomes [0.6,0.8].
        return FloatArray(vec.size) { d -> (vec[d] / norm).toFloat() }
    }

    // ---- Supported-model manifest (per-spec pooling/dims/prefix/max-seq) ----------------------

    private enum class Pooling { CLS, MEAN }

    private data class OnnxModelSpec(
        val catalogId: String,
        val pooling: Pooling,
        val dims: Int,
        val documentPrefix: String,
        val maxSeq: Int,
    )

    private data class InstalledModel(
        val spec: OnnxModelSpec,
        val dir: File,
    )

    private class LoadedModel(
        val spec: OnnxModelSpec,
        val session: OrtSession,
        val tokenizer: HuggingFaceTokenizer,
        val inputNames: Set<String>,
    ) {
        fun close() {
            // Each close is wrapped on its own so a failing session close still releases the
            // tokenizer.
            runCatching { session.close() }
            runCatching { tokenizer.close() }
        }
    }

    private companion object {
        /**
         * Matches the bge spec, the first entry in SUPPORTED.
         */
        const val DEFAULT_DIMS = 384
        const val WEIGHT_FILE = "model.onnx"
        const val TOKENIZER_FILE = "tokenizer.json"

        const val INPUT_IDS = "input_ids"
        const val ATTENTION_MASK = "attention_mask"
        const val TOKEN_TYPE_IDS = "token_type_ids"
        val HIDDEN_STATE_NAMES = listOf("last_hidden_state", "token_embeddings")

        /**
         * The KNOWN-supported embedders, checked in order. Pooling/dims/prefix/max-seq reproduce
         * each model's contract: bge CLS-pools the raw hidden states (384-dim, no prefix); nomic
         * mean-pools with the required `search_document: ` prefix (768-dim). Add a new supported
         * model here to extend local embedding with no pipeline change.
         */
        val SUPPORTED =
            listOf(
                OnnxModelSpec(
                    catalogId = "bge-small-en-v1_5-int8",
                    pooling = Pooling.CLS,
                    dims = 384,
                    documentPrefix = "",
                    maxSeq = 512,
                ),
                OnnxModelSpec(
                    catalogId = "nomic-embed-text-v1_5-fp16",
                    pooling = Pooling.MEAN,
                    dims = 768,
                    documentPrefix = "search_document: ",
                    maxSeq = 2048,
                ),
            )
    }
}
