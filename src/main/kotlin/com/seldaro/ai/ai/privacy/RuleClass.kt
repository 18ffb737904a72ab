/*
 * Two categories a redaction rule is tagged with: SECRET or PII.
 */
package com.seldaro.ai.ai.privacy

enum class RuleClass { SECRET, PII }
