/*
 * Declares a private TAG constant, visible only inside this file.
 */
package com.seldaro.ai.ai

private const val TAG = "SidecarOnnxEmbeddingProvider"
