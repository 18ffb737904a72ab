/*
 * Checks SpecValidator.validate on JSON training specs. A valid spec comes back ok with a hash
 * that does not change when only whitespace changes. Broken specs report issue codes from the
 * JSON, structural and semantic layers, and carry no hash once any layer fails.
 */
package com.seldaro.ai.training.spec

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SpecValidatorTest {

    /**
     * The other cases change this spec by string replacement, so each substring they replace must
     * appear here exactly as written.
     */
    private val valid = """
        {"spec_version":1,"name":"demo",
         "base_model":{"source":"hf","repo":"Qwen/Qwen3-0.6B","revision":"0123456789abcdef0123456789abcdef01234567"},
         "dataset":{"format":"chat","train":{"source":"path","path":"/tmp/train.jsonl"}},
         "method":{"objective":"sft","adapter":"lora"},
         "runtime":{"backend":"hf-cpu","require_accelerator":false}}
    """.trimIndent()

    @Test
    fun `a well-formed spec validates and gets a stable hash`() {
        val result = SpecValidator.validate(valid)
        assertTrue(result.ok, result.issues.toString())
        val hash = assertNotNull(result.specHash)
        // Swapping every newline for two spaces changes only whitespace outside strings, so an
        // equal hash shows that such whitespace does not affect it.
        assertEquals(hash, SpecValidator.validate(valid.replace("\n", "  ")).specHash)
    }

    @Test
    fun `each layer reports its own codes and stops the pipeline`() {
        // Truncated JSON fails to parse, so json_invalid is the only issue and the later layers
        // report nothing.
        val broken = SpecValidator.validate("{\"spec_version\":1,")
        assertEquals(listOf("json_invalid"), broken.issues.map { it.code })
        assertNull(broken.specHash)

        // One input carries three structural faults at once: a misspelled key, the missing name
        // that follows from it, and an unknown objective. All three must be reported together.
        val structural = SpecValidator.validate(valid.replace("\"name\":\"demo\",", "\"nam\":\"demo\",").replace("\"sft\"", "\"rlhf\""))
        val codes = structural.issues.map { it.code to it.path }
        assertTrue(("unknown_property" to "/nam") in codes, codes.toString())
        assertTrue(("required_missing" to "/name") in codes, codes.toString())
        assertTrue(("enum_invalid" to "/method/objective") in codes, codes.toString())
        assertNull(structural.specHash)

        // Switching to dpo is aimed at the semantic layer, where it is expected to clash with the
        // chat dataset format.
        val semantic = SpecValidator.validate(valid.replace("\"objective\":\"sft\"", "\"objective\":\"dpo\""))
        assertTrue(semantic.issues.any { it.code == "objective_format_mismatch" }, semantic.issues.toString())
        assertTrue(!semantic.ok)
    }
}
