/*
 * Line-level edit operations; each carries the line text it applies to.
 */
package com.seldaro.ai.util

sealed class DiffOp {
    data class Equal(val text: String) : DiffOp()
    data class Insert(val text: String) : DiffOp()
    data class Delete(val text: String) : DiffOp()
}
