package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor

/**
 * Visitor interface.
 * @param <T> The return type of the visit operation. Use [Unit] for operations with no return type.
 */
interface KotlinDeclVisitor<T> : ParseTreeVisitor<T> {
    /**
     * Visit a parse tree produced by [KotlinDeclParser.kotlinFile].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.packageHeader].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.importList].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitImportList(ctx: KotlinDeclParser.ImportListContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.importHeader].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.identifier].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitIdentifier(ctx: KotlinDeclParser.IdentifierContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.simpleId].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSimpleId(ctx: KotlinDeclParser.SimpleIdContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.softKeyword].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.topLevelDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.classDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.classKind].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitClassKind(ctx: KotlinDeclParser.ClassKindContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.objectDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.funDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.propertyDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.typealiasDeclaration].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.modifier].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitModifier(ctx: KotlinDeclParser.ModifierContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.annotationUsage].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.delegationSpecifiers].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.delegationSpecifier].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.typeReference].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.typeParameters].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.typeArguments].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.valueParameters].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitValueParameters(ctx: KotlinDeclParser.ValueParametersContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.functionBody].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.classBody].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitClassBody(ctx: KotlinDeclParser.ClassBodyContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.classMember].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitClassMember(ctx: KotlinDeclParser.ClassMemberContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.block].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitBlock(ctx: KotlinDeclParser.BlockContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.blockContent].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitBlockContent(ctx: KotlinDeclParser.BlockContentContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.skipParens].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSkipParens(ctx: KotlinDeclParser.SkipParensContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.skipAngles].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.restOfLine].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.semi].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSemi(ctx: KotlinDeclParser.SemiContext): T
    /**
     * Visit a parse tree produced by [KotlinDeclParser.skipToken].
     * @param ctx the parse tree
     * @return the visitor result
     */
    fun visitSkipToken(ctx: KotlinDeclParser.SkipTokenContext): T
}
