package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.tree.ParseTreeListener

/**
 * Listener interface used with [org.antlr.v4.kotlinruntime.tree.ParseTreeWalker].
 */
interface KotlinDeclListener : ParseTreeListener {
    /**
     * Enter a parse tree produced by [KotlinDeclParser.kotlinFile].
     * @param ctx the parse tree
     */
    fun enterKotlinFile(ctx: KotlinDeclParser.KotlinFileContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.kotlinFile].
     * @param ctx the parse tree
     */
    fun exitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.packageHeader].
     * @param ctx the parse tree
     */
    fun enterPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.packageHeader].
     * @param ctx the parse tree
     */
    fun exitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.importList].
     * @param ctx the parse tree
     */
    fun enterImportList(ctx: KotlinDeclParser.ImportListContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.importList].
     * @param ctx the parse tree
     */
    fun exitImportList(ctx: KotlinDeclParser.ImportListContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.importHeader].
     * @param ctx the parse tree
     */
    fun enterImportHeader(ctx: KotlinDeclParser.ImportHeaderContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.importHeader].
     * @param ctx the parse tree
     */
    fun exitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.identifier].
     * @param ctx the parse tree
     */
    fun enterIdentifier(ctx: KotlinDeclParser.IdentifierContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.identifier].
     * @param ctx the parse tree
     */
    fun exitIdentifier(ctx: KotlinDeclParser.IdentifierContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.simpleId].
     * @param ctx the parse tree
     */
    fun enterSimpleId(ctx: KotlinDeclParser.SimpleIdContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.simpleId].
     * @param ctx the parse tree
     */
    fun exitSimpleId(ctx: KotlinDeclParser.SimpleIdContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.softKeyword].
     * @param ctx the parse tree
     */
    fun enterSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.softKeyword].
     * @param ctx the parse tree
     */
    fun exitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.topLevelDeclaration].
     * @param ctx the parse tree
     */
    fun enterTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.topLevelDeclaration].
     * @param ctx the parse tree
     */
    fun exitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.classDeclaration].
     * @param ctx the parse tree
     */
    fun enterClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.classDeclaration].
     * @param ctx the parse tree
     */
    fun exitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.classKind].
     * @param ctx the parse tree
     */
    fun enterClassKind(ctx: KotlinDeclParser.ClassKindContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.classKind].
     * @param ctx the parse tree
     */
    fun exitClassKind(ctx: KotlinDeclParser.ClassKindContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.objectDeclaration].
     * @param ctx the parse tree
     */
    fun enterObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.objectDeclaration].
     * @param ctx the parse tree
     */
    fun exitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.funDeclaration].
     * @param ctx the parse tree
     */
    fun enterFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.funDeclaration].
     * @param ctx the parse tree
     */
    fun exitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.propertyDeclaration].
     * @param ctx the parse tree
     */
    fun enterPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.propertyDeclaration].
     * @param ctx the parse tree
     */
    fun exitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.typealiasDeclaration].
     * @param ctx the parse tree
     */
    fun enterTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.typealiasDeclaration].
     * @param ctx the parse tree
     */
    fun exitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.modifier].
     * @param ctx the parse tree
     */
    fun enterModifier(ctx: KotlinDeclParser.ModifierContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.modifier].
     * @param ctx the parse tree
     */
    fun exitModifier(ctx: KotlinDeclParser.ModifierContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.annotationUsage].
     * @param ctx the parse tree
     */
    fun enterAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.annotationUsage].
     * @param ctx the parse tree
     */
    fun exitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.delegationSpecifiers].
     * @param ctx the parse tree
     */
    fun enterDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.delegationSpecifiers].
     * @param ctx the parse tree
     */
    fun exitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.delegationSpecifier].
     * @param ctx the parse tree
     */
    fun enterDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.delegationSpecifier].
     * @param ctx the parse tree
     */
    fun exitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.typeReference].
     * @param ctx the parse tree
     */
    fun enterTypeReference(ctx: KotlinDeclParser.TypeReferenceContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.typeReference].
     * @param ctx the parse tree
     */
    fun exitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.typeParameters].
     * @param ctx the parse tree
     */
    fun enterTypeParameters(ctx: KotlinDeclParser.TypeParametersContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.typeParameters].
     * @param ctx the parse tree
     */
    fun exitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.typeArguments].
     * @param ctx the parse tree
     */
    fun enterTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.typeArguments].
     * @param ctx the parse tree
     */
    fun exitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.valueParameters].
     * @param ctx the parse tree
     */
    fun enterValueParameters(ctx: KotlinDeclParser.ValueParametersContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.valueParameters].
     * @param ctx the parse tree
     */
    fun exitValueParameters(ctx: KotlinDeclParser.ValueParametersContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.functionBody].
     * @param ctx the parse tree
     */
    fun enterFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.functionBody].
     * @param ctx the parse tree
     */
    fun exitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.classBody].
     * @param ctx the parse tree
     */
    fun enterClassBody(ctx: KotlinDeclParser.ClassBodyContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.classBody].
     * @param ctx the parse tree
     */
    fun exitClassBody(ctx: KotlinDeclParser.ClassBodyContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.classMember].
     * @param ctx the parse tree
     */
    fun enterClassMember(ctx: KotlinDeclParser.ClassMemberContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.classMember].
     * @param ctx the parse tree
     */
    fun exitClassMember(ctx: KotlinDeclParser.ClassMemberContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.block].
     * @param ctx the parse tree
     */
    fun enterBlock(ctx: KotlinDeclParser.BlockContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.block].
     * @param ctx the parse tree
     */
    fun exitBlock(ctx: KotlinDeclParser.BlockContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.blockContent].
     * @param ctx the parse tree
     */
    fun enterBlockContent(ctx: KotlinDeclParser.BlockContentContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.blockContent].
     * @param ctx the parse tree
     */
    fun exitBlockContent(ctx: KotlinDeclParser.BlockContentContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.skipParens].
     * @param ctx the parse tree
     */
    fun enterSkipParens(ctx: KotlinDeclParser.SkipParensContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.skipParens].
     * @param ctx the parse tree
     */
    fun exitSkipParens(ctx: KotlinDeclParser.SkipParensContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.skipAngles].
     * @param ctx the parse tree
     */
    fun enterSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.skipAngles].
     * @param ctx the parse tree
     */
    fun exitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.restOfLine].
     * @param ctx the parse tree
     */
    fun enterRestOfLine(ctx: KotlinDeclParser.RestOfLineContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.restOfLine].
     * @param ctx the parse tree
     */
    fun exitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.semi].
     * @param ctx the parse tree
     */
    fun enterSemi(ctx: KotlinDeclParser.SemiContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.semi].
     * @param ctx the parse tree
     */
    fun exitSemi(ctx: KotlinDeclParser.SemiContext)
    /**
     * Enter a parse tree produced by [KotlinDeclParser.skipToken].
     * @param ctx the parse tree
     */
    fun enterSkipToken(ctx: KotlinDeclParser.SkipTokenContext)
    /**
     * Exit a parse tree produced by [KotlinDeclParser.skipToken].
     * @param ctx the parse tree
     */
    fun exitSkipToken(ctx: KotlinDeclParser.SkipTokenContext)
}
