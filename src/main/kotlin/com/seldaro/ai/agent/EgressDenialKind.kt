package com.seldaro.ai.agent

/** Why a payload was refused. */
public enum class EgressDenialKind { UnapprovedHost, ByteCeiling, CredentialShaped, AbsolutePath }
