/*
 * Collects imports and declarations as the walker enters each matching rule, appending them to the
 * public lists in tree order. Each entry takes its 1-based start line from the rule's first token.
 * Classes, objects and functions also get an end line from their closing brace, and fall back to
 * the start line when there is none. Signature text is the declaration's first source line, cut
 * before any '{'. The lists are only filled during a walk, so read them after ParseTreeWalker.walk
 * returns.
 */
package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.antlr.generated.KotlinDeclBaseListener
import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser
import org.antlr.v4.kotlinruntime.ParserRuleContext

/**
 * ParseTreeListener that walks the Kotlin declaration parse tree produced by
 * [com.seldaro.ai.parser.antlr.generated.KotlinDeclParser].
 *
 * Uses the generated BaseListener for enter* hook methods.
 */
internal class KotlinDeclExtractor(private val content: String) : KotlinDeclBaseListener() {

    /**
     * Enter hooks run parent-first, so an enclosing class appears before its members and nested
     * declarations are not grouped by scope.
     */
    val symbols = mutableListOf<ParsedSymbol>()
    val imports = mutableListOf<ParsedImport>()

    /**
     * The lines are indexed with token line minus one in extractSignatureText.
     */
    private val lines = content.split("\n")

    override fun enterImportHeader(ctx: KotlinDeclParser.ImportHeaderContext) {
        val identCtx = ctx.identifier()
        val name = identCtx.text
        val hasStar = ctx.MULT() != null
        // The identifier text lacks the star, so `import a.b.*` is rebuilt here as "a.b.*".
        val fullName = if (hasStar) "$name.*" else name
        val lineNum = ctx.start?.line ?: 1
        imports.add(ParsedImport(fullName, "symbol", lineNum))
    }

    override fun enterClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext) {
        val name = ctx.simpleId().text
        val lineNum = ctx.start?.line ?: 1
        val kind = detectClassKind(ctx)
        // A class without a body, such as `class A(val x: Int)`, ends on its start line.
        val endLine = ctx.classBody()?.RBRACE()?.symbol?.line ?: lineNum
        val signature = extractSignatureText(ctx)
        symbols.add(ParsedSymbol(name, kind, lineNum, endLine, signature))
    }

    override fun enterObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext) {
        // When the rule carries no name, the symbol is recorded as "companion".
        val name = ctx.simpleId()?.text ?: "companion"
        val lineNum = ctx.start?.line ?: 1
        val endLine = ctx.classBody()?.RBRACE()?.symbol?.line ?: lineNum
        val signature = extractSignatureText(ctx)
        symbols.add(ParsedSymbol(name, "object", lineNum, endLine, signature))
    }

    override fun enterFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext) {
        val simpleIds = ctx.simpleId()
        // With two or more simple identifiers the second one is the name. With one, that one is
        // used. With none, nothing is recorded.
        val name = when {
            simpleIds.size >= 2 -> simpleIds[1].text
            simpleIds.size == 1 -> simpleIds[0].text
            else -> return
        }
        val lineNum = ctx.start?.line ?: 1
        // A function without a block body gets its start line as its end line.
        val endLine = ctx.functionBody()?.block()?.RBRACE()?.symbol?.line ?: lineNum
        val signature = extractSignatureText(ctx)
        symbols.add(ParsedSymbol(name, "function", lineNum, endLine, signature))
    }

    override fun enterPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext) {
        val name = ctx.simpleId().text
        val lineNum = ctx.start?.line ?: 1
        val signature = extractSignatureText(ctx)
        // Properties and typealiases are given no end line, so they keep the ParsedSymbol default.
        symbols.add(ParsedSymbol(name, "property", lineNum, signature = signature))
    }

    override fun enterTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext) {
        val name = ctx.simpleId().text
        val lineNum = ctx.start?.line ?: 1
        val signature = extractSignatureText(ctx)
        symbols.add(ParsedSymbol(name, "typealias", lineNum, signature = signature))
    }

    private fun detectClassKind(ctx: KotlinDeclParser.ClassDeclarationContext): String {
        val modifiers = ctx.modifier()
        val isData = modifiers.any { it.DATA() != null }
        val isSealed = modifiers.any { it.SEALED() != null }
        val isAbstract = modifiers.any { it.ABSTRACT() != null }
        val isEnum = modifiers.any { it.ENUM() != null }
        val isAnnotation = modifiers.any { it.ANNOTATION_KW() != null }
        val isInterface = ctx.classKind().INTERFACE() != null

        // The order of checks decides mixed cases. For example, `sealed interface X` yields
        // "sealed_class" because isSealed is checked before isInterface.
        return when {
            isData -> "data_class"
            isSealed -> "sealed_class"
            isAbstract -> "abstract_class"
            isAnnotation -> "annotation"
            isEnum -> "enum"
            isInterface -> "interface"
            else -> "class"
        }
    }

    /**
     * Example: the line "  class Foo : Bar() {" becomes "class Foo : Bar()". Headers spanning
     * several lines keep only their first line.
     */
    private fun extractSignatureText(ctx: ParserRuleContext): String {
        val startLine = (ctx.start?.line ?: 1) - 1
        // An out-of-range token line yields an empty signature instead of an index error.
        if (startLine < 0 || startLine >= lines.size) return ""
        val line = lines[startLine].trim()
        val braceIdx = line.indexOf('{')
        return if (braceIdx >= 0) {
            line.substring(0, braceIdx).trim()
        } else {
            line
        }
    }
}
