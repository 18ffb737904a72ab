/*
 * Supplies the two Kotlin-specific tables that the ANTLR Target base class consults while
 * generating code: the identifiers that generated names must not reuse as they stand, and the
 * escapes applied to character values written into literals. Both tables are built once in static
 * initialisers and shared by every instance.
 */
package org.antlr.v4.codegen.target;

import org.antlr.v4.codegen.CodeGenerator;
import org.antlr.v4.codegen.Target;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Build-time code-generation target for the ANTLR tool (org.antlr:antlr4), selected with
 * -Dlanguage=Kotlin. Its templates (Kotlin.stg beside it) emit lexers and parsers for the
 * antlr-kotlin runtime (org.antlr.v4.kotlinruntime). Compiled and run by the build only.
 */
public class KotlinTarget extends Target {
	private static final Set<String> reservedWords = new HashSet<>(Arrays.asList(
		"as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in",
		"interface", "is", "null", "object", "package", "return", "super", "this", "throw",
		"true", "try", "typealias", "typeof", "val", "var", "when", "while",
		// names the generated code itself uses
		"rule", "parserRule", "action"
	));

	private static final Map<Character, String> charValueEscape;
	static {
		HashMap<Character, String> map = new HashMap<>(Target.defaultCharValueEscape);
		// Kotlin string literals read '$' as the start of a template, so it is escaped in emitted
		// char values. Copying the default map first keeps the common escapes as well.
		addEscapedChar(map, '$');
		charValueEscape = map;
	}

	public KotlinTarget(CodeGenerator gen) {
		super(gen);
	}

	@Override
	public Map<Character, String> getTargetCharValueEscape() {
		return charValueEscape;
	}

	@Override
	protected Set<String> getReservedWords() {
		return reservedWords;
	}
}
