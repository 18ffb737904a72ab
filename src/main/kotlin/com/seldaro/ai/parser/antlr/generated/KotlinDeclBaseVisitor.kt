/*
 * Gives every rule of the KotlinDecl grammar a visit method that by default just descends into the
 * node's children, so a subclass overrides only the rules whose results it computes. Each call
 * returns visitChildren(ctx) from AbstractParseTreeVisitor, which visits the children in order and
 * folds their results with aggregateResult, starting from defaultResult. Unlike a listener walk,
 * the caller controls descent: an override that calls neither visitChildren nor visit on a child
 * leaves that subtree unvisited.
 */
package com.seldaro.ai.parser.antlr.generated

import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser.*
import org.antlr.v4.kotlinruntime.tree.AbstractParseTreeVisitor

/**
 * This class provides an empty implementation of [KotlinDeclVisitor],
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use [Unit] for
 * operations with no return type.
 */
@Suppress("UNCHECKED_CAST")
public abstract class KotlinDeclBaseVisitor<T> : AbstractParseTreeVisitor<T>(),
        KotlinDeclVisitor<T> {
    /**
     * With the runtime's default aggregateResult, which keeps the newest child result, a node
     * whose children return a, b and c yields c. A node with no children yields defaultResult().
     */
    public override fun visitKotlinFile(ctx: KotlinFileContext): T = visitChildren(ctx)

    public override fun visitPackageHeader(ctx: PackageHeaderContext): T = visitChildren(ctx)

    public override fun visitImportList(ctx: ImportListContext): T = visitChildren(ctx)

    public override fun visitImportHeader(ctx: ImportHeaderContext): T = visitChildren(ctx)

    public override fun visitIdentifier(ctx: IdentifierContext): T = visitChildren(ctx)

    public override fun visitSimpleId(ctx: SimpleIdContext): T = visitChildren(ctx)

    public override fun visitSoftKeyword(ctx: SoftKeywordContext): T = visitChildren(ctx)

    public override fun visitTopLevelDeclaration(ctx: TopLevelDeclarationContext): T
            = visitChildren(ctx)

    public override fun visitClassDeclaration(ctx: ClassDeclarationContext): T =
            visitChildren(ctx)

    public override fun visitClassKind(ctx: ClassKindContext): T = visitChildren(ctx)

    public override fun visitObjectDeclaration(ctx: ObjectDeclarationContext): T =
            visitChildren(ctx)

    /**
     * An override that returns a value without calling visitChildren stops the descent here, so
     * rules inside a function declaration's subtree are not visited unless the override visits
     * them itself.
     */
    public override fun visitFunDeclaration(ctx: FunDeclarationContext): T = visitChildren(ctx)

    public override fun visitPropertyDeclaration(ctx: PropertyDeclarationContext): T =
            visitChildren(ctx)

    public override fun visitTypealiasDeclaration(ctx: TypealiasDeclarationContext): T
            = visitChildren(ctx)

    public override fun visitModifier(ctx: ModifierContext): T = visitChildren(ctx)

    public override fun visitAnnotationUsage(ctx: AnnotationUsageContext): T = visitChildren(ctx)

    public override fun visitDelegationSpecifiers(ctx: DelegationSpecifiersContext): T
            = visitChildren(ctx)

    public override fun visitDelegationSpecifier(ctx: DelegationSpecifierContext): T
            = visitChildren(ctx)

    public override fun visitTypeReference(ctx: TypeReferenceContext): T = visitChildren(ctx)

    public override fun visitTypeParameters(ctx: TypeParametersContext): T = visitChildren(ctx)

    public override fun visitTypeArguments(ctx: TypeArgumentsContext): T = visitChildren(ctx)

    public override fun visitValueParameters(ctx: ValueParametersContext): T = visitChildren(ctx)

    public override fun visitFunctionBody(ctx: FunctionBodyContext): T = visitChildren(ctx)

    public override fun visitClassBody(ctx: ClassBodyContext): T = visitChildren(ctx)

    public override fun visitClassMember(ctx: ClassMemberContext): T = visitChildren(ctx)

    /**
     * With the default folding, a block returns only its last child's result. A value computed in
     * an earlier child reaches the caller only if an override on the path returns it explicitly.
     */
    public override fun visitBlock(ctx: BlockContext): T = visitChildren(ctx)

    public override fun visitBlockContent(ctx: BlockContentContext): T = visitChildren(ctx)

    public override fun visitSkipParens(ctx: SkipParensContext): T = visitChildren(ctx)

    public override fun visitSkipAngles(ctx: SkipAnglesContext): T = visitChildren(ctx)

    public override fun visitRestOfLine(ctx: RestOfLineContext): T = visitChildren(ctx)

    public override fun visitSemi(ctx: SemiContext): T = visitChildren(ctx)

    /**
     * Even this rule's children are visited, so any tokens under it reach visitTerminal, which by
     * default returns defaultResult().
     */
    public override fun visitSkipToken(ctx: SkipTokenContext): T = visitChildren(ctx)
}
