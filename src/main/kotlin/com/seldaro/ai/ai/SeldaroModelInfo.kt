package com.seldaro.ai.ai

/**
 * Static descriptors of the app's own models — names, versions, training
 * provenance, and disclosure strings.
 *
 * The production chat model is a fine-tuned Qwen 2.5 3B Instruct. The 125M
 * model trained from scratch is kept as a transparency artefact — it is not
 * the main chat model.
 */
object SeldaroModelInfo {

    // ---- Active production chat model ------------------------------------

    const val ACTIVE_PRODUCTION_ID = "seldaro-base-v1-q4_k_m"
    /**
     * These are disclosure strings for the weights behind ACTIVE_PRODUCTION_ID. Change them
     * together with that id.
     */
    const val ACTIVE_PRODUCTION_NAME = "Acme Pro v1"
    const val ACTIVE_PRODUCTION_BASE = "Qwen 2.5 3B Instruct"
    const val ACTIVE_PRODUCTION_TRAINING_DATE = "TBD — see training/README.md"
    /**
     * This is free-form display text, not a number to be parsed.
     */
    const val ACTIVE_PRODUCTION_TRAINING_TOKENS = "~10B (LoRA r64/α128, 3 epochs)"

    // ---- Research model (125M, trained from scratch) ---------------------

    /** Research-tier model id. Not the main chat model. */
    const val RESEARCH_MODEL_ID = "seldaro-research-125m-q4_k_m"
    /**
     * This is the display name paired with RESEARCH_MODEL_ID. Keep it distinct from the production
     * name.
     */
    const val RESEARCH_MODEL_NAME = "Acme Research v1 (125M)"
    /**
     * The concatenation is still a compile-time constant, so it stays a single const String.
     */
    const val RESEARCH_MODEL_DETAILS =
        "GPT-2-style decoder, 12L/768H/12H, RoPE + RMSNorm + SwiGLU, " +
        "trained from random init on ~3B tokens of TinyStories + Wiki + " +
        "StackExchange. Quality is modest — this is a transparency " +
        "artefact, not the main chat model."

    // ---- Public resources ------------------------------------------------

    const val TRAINING_REPO_URL = "https://github.com/acme-models/ai/tree/main/training"
    /**
     * This link is for the research-tier weights only, not the production model.
     */
    const val RESEARCH_WEIGHTS_URL = "https://huggingface.co/acme-models/Acme-Research-125M"

    // ---- Data provenance / licences --------------------------------------

    data class TrainingDataset(
        val name: String,
        val license: String,
        val url: String,
        val note: String = "",
    )

    /**
     * Each entry's licence and note are part of the disclosure. A licence that requires
     * attribution must keep its note.
     */
    val TRAINING_DATASETS = listOf(
        TrainingDataset(
            name = "allenai/dolma",
            license = "ODC-By 1.0",
            url = "https://huggingface.co/datasets/allenai/dolma",
            note = "General corpus; includes CC-BY / CC-BY-SA content — preserve attribution.",
        ),
        TrainingDataset(
            name = "LDJnr/Capybara",
            license = "Apache-2.0",
            url = "https://huggingface.co/datasets/LDJnr/Capybara",
            note = "Multi-turn reasoning / instruction data (permissive).",
        ),
    )
}
