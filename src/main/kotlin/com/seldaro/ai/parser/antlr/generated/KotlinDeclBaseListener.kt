/*
 * Supplies a no-op body for every callback in KotlinDeclListener, so a subclass overrides only the
 * rule hooks it needs and inherits empty bodies for the rest. A tree walker drives it: for each
 * rule node it calls that rule's enter hook, walks the node's children, then calls the matching
 * exit hook, with enterEveryRule and exitEveryRule around every rule node and visitTerminal or
 * visitErrorNode for leaves. The class holds no fields, so any state a subclass needs, such as a
 * stack of open declarations, lives in the subclass and must stay balanced across enter and exit
 * calls.
 */
package com.seldaro.ai.parser.antlr.generated

import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser.*
import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.tree.ErrorNode
import org.antlr.v4.kotlinruntime.tree.TerminalNode

/**
 * This class provides an empty implementation of [KotlinDeclListener],
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public open class KotlinDeclBaseListener : KotlinDeclListener {
    /**
     * When a walk starts at a kotlinFile node, its enter hook is the first rule callback and its
     * exit hook the last, so a subclass can reset per-file state here and finish it in the exit
     * hook.
     */
    public override fun enterKotlinFile(ctx: KotlinFileContext): Unit {}

    public override fun exitKotlinFile(ctx: KotlinFileContext): Unit {}

    public override fun enterPackageHeader(ctx: PackageHeaderContext): Unit {}

    public override fun exitPackageHeader(ctx: PackageHeaderContext): Unit {}

    public override fun enterImportList(ctx: ImportListContext): Unit {}

    public override fun exitImportList(ctx: ImportListContext): Unit {}

    public override fun enterImportHeader(ctx: ImportHeaderContext): Unit {}

    public override fun exitImportHeader(ctx: ImportHeaderContext): Unit {}

    public override fun enterIdentifier(ctx: IdentifierContext): Unit {}

    public override fun exitIdentifier(ctx: IdentifierContext): Unit {}

    public override fun enterSimpleId(ctx: SimpleIdContext): Unit {}

    public override fun exitSimpleId(ctx: SimpleIdContext): Unit {}

    public override fun enterSoftKeyword(ctx: SoftKeywordContext): Unit {}

    public override fun exitSoftKeyword(ctx: SoftKeywordContext): Unit {}

    public override fun enterTopLevelDeclaration(ctx: TopLevelDeclarationContext): Unit {}

    public override fun exitTopLevelDeclaration(ctx: TopLevelDeclarationContext): Unit {}

    /**
     * Returning from an enter hook never prunes the walk, so the children of a class declaration
     * are walked whatever an override does. The visitor differs: there an override that skips
     * visitChildren hides the whole subtree.
     */
    public override fun enterClassDeclaration(ctx: ClassDeclarationContext): Unit {}

    public override fun exitClassDeclaration(ctx: ClassDeclarationContext): Unit {}

    public override fun enterClassKind(ctx: ClassKindContext): Unit {}

    public override fun exitClassKind(ctx: ClassKindContext): Unit {}

    public override fun enterObjectDeclaration(ctx: ObjectDeclarationContext): Unit {}

    public override fun exitObjectDeclaration(ctx: ObjectDeclarationContext): Unit {}

    /**
     * If a function declaration sits inside a class declaration's subtree, the hooks interleave as
     * enterClassDeclaration, enterFunDeclaration, exitFunDeclaration, exitClassDeclaration. An
     * override that tracks the enclosing declaration should therefore push on enter and pop on
     * exit.
     */
    public override fun enterFunDeclaration(ctx: FunDeclarationContext): Unit {}

    public override fun exitFunDeclaration(ctx: FunDeclarationContext): Unit {}

    public override fun enterPropertyDeclaration(ctx: PropertyDeclarationContext): Unit {}

    public override fun exitPropertyDeclaration(ctx: PropertyDeclarationContext): Unit {}

    public override fun enterTypealiasDeclaration(ctx: TypealiasDeclarationContext):
            Unit {
    }

    public override fun exitTypealiasDeclaration(ctx: TypealiasDeclarationContext):
            Unit {
    }

    /**
     * Hooks fire once per node, so a subtree holding two modifier nodes triggers two enterModifier
     * and two exitModifier calls, one pair per node.
     */
    public override fun enterModifier(ctx: ModifierContext): Unit {}

    public override fun exitModifier(ctx: ModifierContext): Unit {}

    public override fun enterAnnotationUsage(ctx: AnnotationUsageContext): Unit {}

    public override fun exitAnnotationUsage(ctx: AnnotationUsageContext): Unit {}

    public override fun enterDelegationSpecifiers(ctx: DelegationSpecifiersContext):
            Unit {
    }

    public override fun exitDelegationSpecifiers(ctx: DelegationSpecifiersContext):
            Unit {
    }

    public override fun enterDelegationSpecifier(ctx: DelegationSpecifierContext):
            Unit {
    }

    public override fun exitDelegationSpecifier(ctx: DelegationSpecifierContext):
            Unit {
    }

    public override fun enterTypeReference(ctx: TypeReferenceContext): Unit {}

    public override fun exitTypeReference(ctx: TypeReferenceContext): Unit {}

    public override fun enterTypeParameters(ctx: TypeParametersContext): Unit {}

    public override fun exitTypeParameters(ctx: TypeParametersContext): Unit {}

    public override fun enterTypeArguments(ctx: TypeArgumentsContext): Unit {}

    public override fun exitTypeArguments(ctx: TypeArgumentsContext): Unit {}

    public override fun enterValueParameters(ctx: ValueParametersContext): Unit {}

    public override fun exitValueParameters(ctx: ValueParametersContext): Unit {}

    public override fun enterFunctionBody(ctx: FunctionBodyContext): Unit {}

    public override fun exitFunctionBody(ctx: FunctionBodyContext): Unit {}

    public override fun enterClassBody(ctx: ClassBodyContext): Unit {}

    public override fun exitClassBody(ctx: ClassBodyContext): Unit {}

    public override fun enterClassMember(ctx: ClassMemberContext): Unit {}

    public override fun exitClassMember(ctx: ClassMemberContext): Unit {}

    public override fun enterBlock(ctx: BlockContext): Unit {}

    public override fun exitBlock(ctx: BlockContext): Unit {}

    public override fun enterBlockContent(ctx: BlockContentContext): Unit {}

    public override fun exitBlockContent(ctx: BlockContentContext): Unit {}

    /**
     * These hooks fire like any other rule's, so leaving them empty costs nothing, while
     * overriding them lets a subclass see those nodes too.
     */
    public override fun enterSkipParens(ctx: SkipParensContext): Unit {}

    public override fun exitSkipParens(ctx: SkipParensContext): Unit {}

    public override fun enterSkipAngles(ctx: SkipAnglesContext): Unit {}

    public override fun exitSkipAngles(ctx: SkipAnglesContext): Unit {}

    public override fun enterRestOfLine(ctx: RestOfLineContext): Unit {}

    public override fun exitRestOfLine(ctx: RestOfLineContext): Unit {}

    public override fun enterSemi(ctx: SemiContext): Unit {}

    public override fun exitSemi(ctx: SemiContext): Unit {}

    public override fun enterSkipToken(ctx: SkipTokenContext): Unit {}

    /**
     * The walker invokes enterEveryRule before a rule's own enter hook and exitEveryRule after its
     * own exit hook. An override of that generic pair sees every rule node without naming any.
     */
    public override fun exitSkipToken(ctx: SkipTokenContext): Unit {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    public override fun enterEveryRule(ctx: ParserRuleContext): Unit {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
      public override fun exitEveryRule(ctx: ParserRuleContext): Unit {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    public override fun visitTerminal(node: TerminalNode): Unit {}

    /**
     * {@inheritDoc}
     *
     * The default implementation does nothing.
     */
    public override fun visitErrorNode(node: ErrorNode): Unit {}
}
