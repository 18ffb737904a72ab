package com.seldaro.ai.training

enum class RetryPolicy {
    YES,                    // retry
    NO,                     // do not retry
    WITH_CHECKPOINT,        // retry from a checkpoint
    /**
     * Distinct from NO, so an exhaustive when must handle it separately.
     */
    NOT_APPLICABLE
}
