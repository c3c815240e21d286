package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.LiteralParameterExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.NamedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DefaultInsertValue
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetDefaultFieldValue
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.FieldTypeDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter

/**
 * Visitor over the AST: one method per node kind, each called by the node's `accept`.
 *
 * @param R the result of a visit
 * @param P the parameter passed down a visit
 */
interface IQueryNodeVisitor<R, P> {
    /**
     * Visits [node]: calls the method for its kind.
     */
    fun visit(node: IQueryNode, param: P): R = node.accept(this, param)

    /** Visits a node of kind [SubQueryFromListItem]. */
    fun visitSubQueryFromListItem(node: SubQueryFromListItem, param: P): R

    /** Visits a node of kind [NamedFromListItem]. */
    fun visitNamedFromListItem(node: NamedFromListItem, param: P): R

    /** Visits a node of kind [JoinFromListItem]. */
    fun visitJoinFromListItem(node: JoinFromListItem, param: P): R

    /** Visits a node of kind [UnionPart]. */
    fun visitUnionPart(node: UnionPart, param: P): R

    /** Visits a node of kind [SelectStatement]. */
    fun visitSelectStatement(node: SelectStatement, param: P): R

    /** Visits a node of kind [ExpressionSelectListItem]. */
    fun visitExpressionSelectListItem(node: ExpressionSelectListItem, param: P): R

    /** Visits a node of kind [ExpressionWithDirection]. */
    fun visitExpressionWithDirection(node: ExpressionWithDirection, param: P): R

    /** Visits a node of kind [CaseExpression.Alternative]. */
    fun visitAlternative(node: CaseExpression.Alternative, param: P): R

    /** Visits a node of kind [LogicalMultiExpression]. */
    fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: P): R

    /** Visits a node of kind [FunctionExpression]. */
    fun visitFunctionExpression(node: FunctionExpression, param: P): R

    /** Visits a node of kind [CaseExpression]. */
    fun visitCaseExpression(node: CaseExpression, param: P): R

    /** Visits a node of kind [LogicalNotExpression]. */
    fun visitLogicalNotExpression(node: LogicalNotExpression, param: P): R

    /** Visits a node of kind [ConstantExpression]. */
    fun visitConstantExpression(node: ConstantExpression, param: P): R

    /** Visits a node of kind [FieldExpression]. */
    fun visitFieldExpression(node: FieldExpression, param: P): R

    /** Visits a node of kind [UnaryAggregateExpression]. */
    fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: P): R

    /** Visits a node of kind [CountAllExpression]. */
    fun visitCountAllExpression(node: CountAllExpression, param: P): R

    /** Visits a node of kind [CompareExpression]. */
    fun visitCompareExpression(node: CompareExpression, param: P): R

    /** Visits a node of kind [ArithmeticExpression]. */
    fun visitArithmeticExpression(node: ArithmeticExpression, param: P): R

    /** Visits a node of kind [UnarySignExpression]. */
    fun visitUnarySignExpression(node: UnarySignExpression, param: P): R

    /** Visits a node of kind [ExistsExpression]. */
    fun visitExistsExpression(node: ExistsExpression, param: P): R

    /** Visits a node of kind [InListExpression]. */
    fun visitInListExpression(node: InListExpression, param: P): R

    /** Visits a node of kind [InSelectExpression]. */
    fun visitInSelectExpression(node: InSelectExpression, param: P): R

    /** Visits a node of kind [IsNullExpression]. */
    fun visitIsNullExpression(node: IsNullExpression, param: P): R

    /** Visits a node of kind [LikeExpression]. */
    fun visitLikeExpression(node: LikeExpression, param: P): R

    /** Visits a node of kind [MatchesExpression]. */
    fun visitMatchesExpression(node: MatchesExpression, param: P): R

    /** Visits a node of kind [SelectExpressionFragment]. */
    fun visitSelectExpressionFragment(node: SelectExpressionFragment, param: P): R

    /** Visits a node of kind [CastExpression]. */
    fun visitCastExpression(node: CastExpression, param: P): R

    /** Visits a node of kind [ColumnAliasExpression]. */
    fun visitColumnAliasExpression(node: ColumnAliasExpression, param: P): R

    /** Visits a node of kind [ConcatenationExpression]. */
    fun visitConcatenationExpression(node: ConcatenationExpression, param: P): R

    /** Visits a node of kind [DbFieldExpression]. */
    fun visitDbFieldExpression(node: DbFieldExpression, param: P): R

    /** Visits a node of kind [ParameterExpression]. */
    fun visitParameterExpression(node: ParameterExpression, param: P): R

    /** Visits a node of kind [TupleExpression]. */
    fun visitTupleExpression(node: TupleExpression, param: P): R

    /** Visits a node of kind [BitwiseAndExpression]. */
    fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: P): R

    /** Visits a node of kind [DbJsonbBuildObjectExpression]. */
    fun visitDbJsonbBuildObjectExpression(node: DbJsonbBuildObjectExpression, param: P): R

    /** Visits a node of kind [DbGetJsonbObjectElementExpression]. */
    fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: P): R

    /** Visits a node of kind [DbConvertExpression]. */
    fun visitDbConvertExpression(node: DbConvertExpression, param: P): R

    /** Visits a node of kind [DbReplicateExpression]. */
    fun visitDbReplicateExpression(node: DbReplicateExpression, param: P): R

    /** Visits a node of kind [DbNCharExpression]. */
    fun visitDbNCharExpression(node: DbNCharExpression, param: P): R

    /** Visits a node of kind [DbArbitraryFunctionExpression]. */
    fun visitDbArbitraryFunction(node: DbArbitraryFunctionExpression, param: P): R

    /** Visits a node of kind [InsertSelectStatement]. */
    fun visitInsertSelectStatement(node: InsertSelectStatement, param: P): R

    /** Visits a node of kind [InsertValuesStatement]. */
    fun visitInsertValuesStatement(node: InsertValuesStatement, param: P): R

    /** Visits a node of kind [ExpressionInsertValue]. */
    fun visitExpressionInsertValue(node: ExpressionInsertValue, param: P): R

    /** Visits a node of kind [DeleteStatement]. */
    fun visitDeleteStatement(node: DeleteStatement, param: P): R

    /** Visits a node of kind [UpdateStatement]. */
    fun visitUpdateStatement(node: UpdateStatement, param: P): R

    /** Visits a node of kind [SetExpressionsFieldValue]. */
    fun visitSetExpressionsFieldValue(node: SetExpressionsFieldValue, param: P): R

    /** Visits a node of kind [DropStatement]. */
    fun visitDropStatement(node: DropStatement, param: P): R

    /** Visits a node of kind [AsteriskSelectListItem]. */
    fun visitAsteriskSelectListItem(node: AsteriskSelectListItem, param: P): R

    /** Visits a node of kind [SetDefaultFieldValue]. */
    fun visitSetDefaultFieldValue(node: SetDefaultFieldValue, param: P): R

    /** Visits a node of kind [NameExpression]. */
    fun visitNameExpression(node: NameExpression, param: P): R

    /** Visits a node of kind [RefsExpression]. */
    fun visitRefsExpression(node: RefsExpression, param: P): R

    /** Visits a node of kind [Batch]. */
    fun visitBatch(node: Batch, param: P): R

    /** Visits a node of kind [NamedValueExpression]. */
    fun visitNamedValueExpression(node: NamedValueExpression, param: P): R

    /** Visits a node of kind [BetweenExpression]. */
    fun visitBetweenExpression(node: BetweenExpression, param: P): R

    /** Visits a node of kind [DefaultInsertValue]. */
    fun visitDefaultInsertValue(node: DefaultInsertValue, param: P): R

    /** Visits a node of kind [AttributeExpression]. */
    fun visitAttributeExpression(node: AttributeExpression, param: P): R

    /** Visits a node of kind [ColumnNumberExpression]. */
    fun visitColumnNumberExpression(node: ColumnNumberExpression, param: P): R

    /** Visits a node of kind [StructureExpression]. */
    fun visitStructureExpression(node: StructureExpression, param: P): R

    /** Visits a node of kind [StructureFieldExpression]. */
    fun visitStructureFieldExpression(node: StructureFieldExpression, param: P): R

    /** Visits a node of kind [IsDistinctFromExpression]. */
    fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: P): R

    /** Visits a node of kind [FieldTypeDescription]. */
    fun visitFieldTypeDescription(node: FieldTypeDescription, param: P): R

    /** Visits a node of kind [RegularFieldDescription]. */
    fun visitRegularFieldDescription(node: RegularFieldDescription, param: P): R

    /** Visits a node of kind [ExpressionFieldDescription]. */
    fun visitExpressionFieldDescription(node: ExpressionFieldDescription, param: P): R

    /** Visits a node of kind [IdentityFieldDescription]. */
    fun visitIdentityFieldDescription(node: IdentityFieldDescription, param: P): R

    /** Visits a node of kind [CreateTempTableStatement]. */
    fun visitCreateTempTableStatement(node: CreateTempTableStatement, param: P): R

    /** Visits a node of kind [TruncateStatement]. */
    fun visitTruncateStatement(node: TruncateStatement, param: P): R

    /** Visits a node of kind [CreateIndexStatement]. */
    fun visitCreateIndexStatement(node: CreateIndexStatement, param: P): R

    /** Visits a node of kind [DbPackExpression]. */
    fun visitDbPackExpression(node: DbPackExpression, param: P): R

    /** Visits a node of kind [DbExtractExpression]. */
    fun visitDbExtractExpression(node: DbExtractExpression, param: P): R

    /** Visits a node of kind [PackComponentDescription]. */
    fun visitPackComponentDescription(node: PackComponentDescription, param: P): R

    /** Visits a node of kind [VirtualTableParameter]. */
    fun visitVirtualTableParameter(node: VirtualTableParameter, param: P): R

    /** Visits a node of kind [DataNode]. */
    fun <TData : Any> visitDataNode(node: DataNode<TData>, param: P): R

    /** Visits a node of kind [LiteralParameterExpression]. */
    fun visitLiteralParameterExpression(node: LiteralParameterExpression, param: P): R

    /** Visits a node of kind [RestrictedTypesExpression]. */
    fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: P): R

    /** Visits a node of kind [RemoveTypesExpression]. */
    fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: P): R

    /** Visits a node of kind [ExternalExpression]. */
    fun visitExternalExpression(node: ExternalExpression, param: P): R

    /** Visits a node of kind [ExternalSubExpressionValue]. */
    fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: P): R

    /** Visits a node of kind [ExternalSubExpressionSlice]. */
    fun visitExternalSubExpressionSlice(node: ExternalSubExpressionSlice, param: P): R

    /** Visits a node of kind [ComposeExpression]. */
    fun visitComposeExpression(node: ComposeExpression, param: P): R

    /** Visits a node of kind [DbArbitraryDmfFunctionExpression]. */
    fun visitDbArbitraryDmfFunctionExpression(node: DbArbitraryDmfFunctionExpression, param: P): R

    /** Visits a node of kind [DbAssertExpression]. */
    fun visitDbAssertExpression(node: DbAssertExpression, param: P): R

    /** Visits a node of kind [DbGuardedValueExpression]. */
    fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: P): R
}
