package com.seldaro.ai.agent

// Whether a blob of content the agent is about to read comes from a trusted or an
// untrusted source.
enum class ContentProvenance {
    Trusted,
    Untrusted,
}
