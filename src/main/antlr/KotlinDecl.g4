/*
 * Declaration-level Kotlin grammar for AntlrKotlinParser: it finds the package, the imports and
 * the class, object, function, property and typealias declarations (at top level and in class
 * bodies) and passes over everything else (expressions, bodies, unknown tokens) by balanced
 * skipping, so any input yields a tree. Annotations are skipped like other tokens, so a
 * declaration starts at its first modifier or keyword. The build generates KotlinDeclLexer and KotlinDeclParser
 * from it; the listener and visitor in parser/antlr/generated match its rules.
 */
grammar KotlinDecl;

kotlinFile
    : ((annotationUsage | semi)* packageHeader)? semi* importList (topLevelDeclaration | block | semi | skipToken)* EOF
    ;

packageHeader
    : PACKAGE identifier
    ;

importList
    : (importHeader semi*)*
    ;

importHeader
    : IMPORT identifier (DOT MULT | AS simpleId)?
    ;

identifier
    : simpleId (DOT simpleId)*
    ;

simpleId
    : IDENT
    | softKeyword
    ;

softKeyword
    : DATA | SEALED | ABSTRACT | ENUM | ANNOTATION_KW | OPEN | INNER | VALUE | PRIVATE | PROTECTED
    | PUBLIC | INTERNAL | OVERRIDE | FINAL | LATEINIT | CONST | SUSPEND | INLINE | NOINLINE
    | CROSSINLINE | OPERATOR | INFIX | TAILREC | EXTERNAL | COMPANION | EXPECT | ACTUAL | VARARG
    | REIFIED | CONSTRUCTOR | BY | WHERE | IMPORT | PACKAGE
    ;

topLevelDeclaration
    : classDeclaration
    | objectDeclaration
    | funDeclaration
    | propertyDeclaration
    | typealiasDeclaration
    ;

classDeclaration
    : modifier* classKind simpleId typeParameters? ((modifier | annotationUsage)* CONSTRUCTOR)? valueParameters?
      (NL* COLON NL* delegationSpecifiers)? (NL* classBody)?
    ;

classKind
    : CLASS
    | INTERFACE
    | FUN INTERFACE
    ;

objectDeclaration
    : modifier* OBJECT simpleId? (NL* COLON NL* delegationSpecifiers)? (NL* classBody)?
    ;

funDeclaration
    : modifier* FUN typeParameters? (simpleId typeArguments? QUEST? DOT)? simpleId valueParameters
      (COLON typeReference)? functionBody?
    ;

propertyDeclaration
    : modifier* (VAL | VAR) typeParameters? (typeReference DOT)? simpleId (COLON typeReference)? restOfLine
    ;

typealiasDeclaration
    : modifier* TYPEALIAS simpleId typeParameters? ASSIGN restOfLine
    ;

modifier
    : (DATA | SEALED | ABSTRACT | ENUM | ANNOTATION_KW | OPEN | INNER | VALUE | PRIVATE | PROTECTED
      | PUBLIC | INTERNAL | OVERRIDE | FINAL | LATEINIT | CONST | SUSPEND | INLINE | NOINLINE
      | CROSSINLINE | OPERATOR | INFIX | TAILREC | EXTERNAL | COMPANION | EXPECT | ACTUAL) NL*
    ;

annotationUsage
    : AT (simpleId COLON)? identifier typeArguments? skipParens?
    ;

delegationSpecifiers
    : delegationSpecifier (NL* COMMA NL* delegationSpecifier)*
    ;

delegationSpecifier
    : typeReference skipParens? (BY identifier)?
    ;

typeReference
    : annotationUsage* (SUSPEND? skipParens (ARROW typeReference)? | identifier typeArguments?) QUEST*
    ;

typeParameters
    : skipAngles
    ;

typeArguments
    : skipAngles
    ;

valueParameters
    : skipParens
    ;

functionBody
    : block
    | ASSIGN restOfLine
    ;

classBody
    : LBRACE classMember* RBRACE
    ;

classMember
    : topLevelDeclaration
    | block
    | semi
    | skipToken
    ;

block
    : LBRACE blockContent RBRACE
    ;

blockContent
    : (block | ~(LBRACE | RBRACE))*
    ;

skipParens
    : LPAREN (skipParens | ~(LPAREN | RPAREN))* RPAREN
    ;

skipAngles
    : LANGLE (skipAngles | ~(LANGLE | RANGLE | LBRACE | RBRACE | ASSIGN))* RANGLE
    ;

restOfLine
    : (skipParens | block | ~(NL | SEMI | LBRACE | RBRACE | LPAREN | RPAREN))*
    ;

semi
    : SEMI
    | NL
    ;

skipToken
    : ~(NL | SEMI | LBRACE | RBRACE)
    ;

// ---- lexer ----

PACKAGE       : 'package';
IMPORT        : 'import';
CLASS         : 'class';
INTERFACE     : 'interface';
FUN           : 'fun';
VAL           : 'val';
VAR           : 'var';
OBJECT        : 'object';
TYPEALIAS     : 'typealias';
CONSTRUCTOR   : 'constructor';
AS            : 'as';
BY            : 'by';
WHERE         : 'where';
DATA          : 'data';
SEALED        : 'sealed';
ABSTRACT      : 'abstract';
ENUM          : 'enum';
ANNOTATION_KW : 'annotation';
OPEN          : 'open';
INNER         : 'inner';
VALUE         : 'value';
PRIVATE       : 'private';
PROTECTED     : 'protected';
PUBLIC        : 'public';
INTERNAL      : 'internal';
OVERRIDE      : 'override';
FINAL         : 'final';
LATEINIT      : 'lateinit';
CONST         : 'const';
SUSPEND       : 'suspend';
INLINE        : 'inline';
NOINLINE      : 'noinline';
CROSSINLINE   : 'crossinline';
OPERATOR      : 'operator';
INFIX         : 'infix';
TAILREC       : 'tailrec';
EXTERNAL      : 'external';
COMPANION     : 'companion';
EXPECT        : 'expect';
ACTUAL        : 'actual';
VARARG        : 'vararg';
REIFIED       : 'reified';

ARROW  : '->';
DOT    : '.';
COMMA  : ',';
COLON  : ':';
SEMI   : ';';
ASSIGN : '=';
MULT   : '*';
AT     : '@';
QUEST  : '?';
LPAREN : '(';
RPAREN : ')';
LBRACE : '{';
RBRACE : '}';
LANGLE : '<';
RANGLE : '>';

RAW_STRING : '"""' .*? '"""' '"'*;
STRING     : '"' ('\\' . | '${' ~[}]* '}' | ~["\\\r\n])* '"';
CHAR_LIT   : '\'' ('\\' . | ~['\\\r\n])+ '\'';
NUMBER     : [0-9] [0-9a-zA-Z_]*;
IDENT      : [\p{L}_] [\p{L}\p{N}_]* | '`' ~[`\r\n]+ '`';

LINE_COMMENT  : '//' ~[\r\n]* -> skip;
BLOCK_COMMENT : '/*' (BLOCK_COMMENT | .)*? '*/' -> skip;
WS            : [ \t\f\u00A0\uFEFF]+ -> skip;
NL            : '\r'? '\n' | '\r';
OTHER         : .;
