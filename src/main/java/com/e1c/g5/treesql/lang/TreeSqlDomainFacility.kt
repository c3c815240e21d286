package com.e1c.g5.treesql.lang

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.IValueValidatorBindingContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.IStatementTransformer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.MainTypeSystemContextWithoutMapping
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.ITableLinker
import com.e1c.g5.treesql.internal.lang.validation.IAstValidator
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.text.Collator
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.IQueryNode
import java.util.IdentityHashMap
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.BoundField
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.BoundSource
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.StatementBinder
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.TypeCalculator
import com.e1c.g5.treesql.internal.lang.validation.AstValidator

/**
 * The domain level of the language: the settings and services with which statements are bound to views,
 * transformed, validated and typed before they are mapped to DB columns.
 */
class TreeSqlDomainFacility(
    /** Compares strings. */
    val collator: Collator,
    /** The language of the names of the statements. */
    val langAlias: LangAlias,
    /** Resolves the names of types. */
    val namespaceContext: INamespaceContext,
    /** The owner the statements run for, if any. */
    val ownerContext: OwnerContext?,
    /** Whether messages carry the details for a support engineer. */
    val supportEngineerMode: Boolean,
    /** Creates the generators of TreeSQL text. */
    val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    /** Maps types to DB columns. */
    val typesMapping: ITypesMapping,
    /** The DB ids of types. */
    val dbTypeRegistry: IDbTypeRegistry,
    /** The mirrors of the runtime types. */
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    /** The external connections whose views statements may name. */
    val externalConnectionsManager: IExternalConnectionsManagerBase,
    /** Converts values between runtime and base forms. */
    val baseValueConverter: BaseValueConverter<IG5Type>,
    /** Whether data modification statements are processed. */
    val dmlAllowed: Boolean,
    /** The views statements may name. */
    val viewProvider: IViewProvider,
    /** Expands virtual views. */
    val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    /** The rights of the user. */
    val accessControl: IAccessControl,
    /** The expressions of computed fields. */
    val fieldExpressionProvider: IFieldExpressionProvider,
    /** Whether statements are processed for a DMF source rather than SQL. */
    val forDmfSource: Boolean,
    /** Whether row-level read predicates are applied. */
    val rlsApplied: Boolean,
    /** The functions statements may call. */
    val functionRegistry: IFunctionRegistry,
    /** The services of value-based sources, `null` when they are not supported. */
    val valueBasedSourceServices: IValueBasedSourceServices?,
    /** The computed types of expressions, by node identity. */
    val expressionTypeCache: MutableMap<IExpression, TypeMirrorDomain>,
    /** The version of the target DBMS, if known. */
    val dbmsVersion: IDbmsVersion?,
    /** Whether the types of compared values are not checked for compatibility. */
    val disableTypeValidationOnCompare: Boolean,
    /** Whether the types of expressions are checked. */
    val validateTypes: Boolean,
    /** Whether the rights on the views are checked. */
    val checkRights: Boolean,
    /** The first day of a week. */
    val beginOfWeek: DayOfWeek,
    /** Whether statements follow the V8 dialect. */
    val isV8: Boolean
) {
    /**
     * The state of the domain-level processing of one [statement].
     */
    class Context(
        /** The facility the statement is processed by. */
        val facility: TreeSqlDomainFacility,
        /** The statement processed. */
        val statement: IStatement,
        /** The parameter values. */
        val parameters: ParameterMetaContainer,
        /** Collects the external subexpressions. */
        val externalSubExpressions: ExternalSubExpressionsContainer,
        /** Collects the derivative parameters. */
        val derivativeParameters: DerivativeParameterContainer,
        /** Collects the value validations. */
        val valueValidatorBindings: IValueValidatorBindingContainer,
        /** Collects the caching bounds of parameters. */
        val parameterCachingBounds: IParameterCachingBoundContainer,
        /** Collects the views whose read right the statement uses. */
        val usedReadRights: MutableSet<LongName>,
        /** Collects the parameters used in IN (parameter). */
        val attributeResolveParameters: MutableSet<ShortName>
    ) {
        /** The field each bound field reference reads. */
        val bindings: MutableMap<FieldExpression, BoundField> = IdentityHashMap()

        /** The bound subqueries of FROM lists. */
        val subQuerySources: MutableMap<SubQueryFromListItem, BoundSource> = IdentityHashMap()

        /**
         * One binder serves this context: findView, initialTransformer and tableLinker all return
         * this same instance, so whatever the binder keeps from one of these steps is there for
         * the others. It is created on first use, not while the constructor runs. By then
         * facility, statement, the containers, bindings and subQuerySources are all set, so
         * StatementBinder never sees a half-built context. Moving it above bindings makes no
         * difference while it stays lazy. Making it eager would pass `this` out before later
         * properties exist. The default lazy is synchronized, so two threads that touch it first
         * still share one binder. bindings and subQuerySources are identity maps. Two equal but
         * distinct FieldExpression or SubQueryFromListItem nodes therefore keep separate entries,
         * which is needed when the same field text appears at several places in one statement.
         */
        private val binder by lazy { StatementBinder(this) }

        /** The view named [name]; a validation error at [node] when there is none. */
        fun findView(name: LongName, node: IQueryNode): INamedView = binder.findView(name, node)

        /** Rewrites the statement before validation: binds its names. */
        val initialTransformer: IStatementTransformer
            get() = binder

        /** Checks the statement. */
        val astValidator: IAstValidator by lazy { AstValidator(this) }

        /** Computes the types of expressions. */
        val typeCalculator: TypeCalculator by lazy { TypeCalculator(this) }

        /** The domain type system. */
        val mainTypeSystemContext: ITypeSystemContext by lazy {
            // Built from facility.typeMirrorRegistry alone; facility.typesMapping and
            // dbTypeRegistry are not passed in, so the types computed here do not depend on the DB
            // column mapping. Being lazy, it is made once per context on first use and then shared
            // by every step that asks for it, like astValidator and typeCalculator.
            MainTypeSystemContextWithoutMapping(facility.typeMirrorRegistry)
        }

        /** Binds tables to views. */
        val tableLinker: ITableLinker
            get() = binder
    }
}
