package com.seldaro.ai.server

import com.seldaro.ai.training.spec.SpecIssue

/** A spec failure carrying every collected issue. */
internal class SpecEnvelopeException(message: String, val issues: List<SpecIssue>) : Exception(message)
