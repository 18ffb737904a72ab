package com.seldaro.ai.training.controller

/** An admission warning: a code and its message. */
public data class AdmissionWarning(val code: String, val message: String)
