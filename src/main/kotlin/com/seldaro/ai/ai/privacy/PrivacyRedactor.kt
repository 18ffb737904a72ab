/*
 * Redacts outbound text by applying regex rules one after another. Each rule replaces its matches
 * with a fixed placeholder, or, when it has a predicate, only the matches that predicate accepts.
 * Each rule gets the previous rule's output, so list order matters. The result holds the rewritten
 * text and one event per rule that replaced anything.
 */
package com.seldaro.ai.ai.privacy

/** Replaces secrets and personal data in text before it is sent to a cloud provider. */
object PrivacyRedactor {
    data class Result(val text: String, val events: List<RedactionEvent>) {
        val isClean: Boolean get() = events.isEmpty()
    }

    val DEFAULT_RULES: List<RedactionRule> = listOf(
        RedactionRule("private_key", Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"), "[REDACTED_PRIVATE_KEY]", RuleClass.SECRET),
        RedactionRule("aws_access_key", Regex("\\b(AKIA|ASIA)[0-9A-Z]{16}\\b"), "[REDACTED_AWS_KEY]", RuleClass.SECRET),
        RedactionRule("api_key", Regex("\\bsk-[A-Za-z0-9_-]{20,}"), "[REDACTED_API_KEY]", RuleClass.SECRET),
        RedactionRule("github_token", Regex("\\bgh[pousr]_[A-Za-z0-9]{36,}\\b"), "[REDACTED_GITHUB_TOKEN]", RuleClass.SECRET),
        RedactionRule("jwt", Regex("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"), "[REDACTED_JWT]", RuleClass.SECRET),
        RedactionRule("email", Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"), "[REDACTED_EMAIL]", RuleClass.PII),
        RedactionRule("card_number", Regex("\\b(?:\\d[ -]?){13,19}\\b"), "[REDACTED_CARD]", RuleClass.PII, ::passesLuhn),
    )

    fun secretsOnly(): List<RedactionRule> = DEFAULT_RULES.filter { it.ruleClass == RuleClass.SECRET }

    fun redact(text: String, rules: List<RedactionRule> = DEFAULT_RULES): Result {
        var out = text
        val events = mutableListOf<RedactionEvent>()
        for (rule in rules) {
            var count = 0
            out = rule.regex.replace(out) { m ->
                if (rule.predicate == null || rule.predicate.invoke(m.value)) { count++; rule.replacement } else m.value
            }
            // A rule whose every match was rejected by its predicate counts zero and adds no
            // event, so no event carries a zero count.
            if (count > 0) events += RedactionEvent(rule.name, rule.ruleClass, count)
        }
        return Result(out, events)
    }

    private fun passesLuhn(candidate: String): Boolean {
        val digits = candidate.filter(Char::isDigit).map { it - '0' }
        // This is a Luhn check, counting from the rightmost digit. Every second digit is doubled,
        // and 9 is subtracted when the double is above 9. For 4111 1111 1111 1111 the sum is 30,
        // so the match is replaced. A run summing to 31 is left in the text.
        val sum = digits.reversed().mapIndexed { i, d -> if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d }.sum()
        return sum % 10 == 0
    }
}
