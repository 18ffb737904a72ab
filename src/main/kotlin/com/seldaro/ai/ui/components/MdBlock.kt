/*
 * Sealed set of block kinds (headings, paragraphs, code, lists and rules), so a when over MdBlock
 * can cover every case without an else.
 */
package com.seldaro.ai.ui.components

internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Code(val code: String, val lang: String?) : MdBlock
    data class ListBlock(val ordered: Boolean, val items: List<String>) : MdBlock
    data object Rule : MdBlock
}
