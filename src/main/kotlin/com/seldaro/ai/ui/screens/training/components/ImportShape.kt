package com.seldaro.ai.ui.screens.training.components

/** What the user picked: a `.gguf` file, a Hugging Face snapshot folder, or an MLX
 *  model folder. */
enum class ImportShape { GGUF_FILE, HF_FOLDER, MLX_FOLDER, UNKNOWN }
