package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ProvisionProgress

import kotlinx.coroutines.flow.Flow

/**
 * Builds llama.cpp from source, reporting provisioning progress as a flow.
 */
interface LlamaSourceBuild { fun build(): Flow<ProvisionProgress> }
