// Stand-in for the outside DMF framework's source factory (can't be had here): makes the nodes of source trees.
package com._1c.dmf.source;

import com._1c.dmf.nosql.NoSqlStoreDocument;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlIdentifier;
import java.util.List;
import java.util.Map;

/**
 * Makes the nodes of source trees (tables, custom and NoSQL sources, and the operations over sources) and their parts.
 */
public final class Sources {
    private Sources() {
    }

    // Leaves

    /** One row without columns. */
    public static Source dualSource() {
        return new DualSource();
    }

    /** The table {@code table} of the main database known as {@code alias}, its {@code columns} read as {@code types}. */
    public static AliasedSource tableSource(SourceIdentifier alias, SqlIdentifier table, List<SqlIdentifier> columns,
            List<Class<?>> types) {
        return new TableSource(alias, table, columns, types);
    }

    /** The temporary table {@code originalName} of the database {@code sqlSourceId}, known as {@code alias}. */
    public static AliasedSource temporaryTableSource(SourceIdentifier alias, SourceIdentifier originalName,
            OrderedColumns<Class<?>> columns, SqlSourceId sqlSourceId) {
        return new TemporaryTableSource(alias, originalName, columns, sqlSourceId);
    }

    /** The rows of the custom source connection {@code id}, known as {@code alias}. */
    public static CustomSource customSource(SourceIdentifier alias, CustomSourceId id, OrderedColumns<Class<?>> columns) {
        return new CustomSource(alias, id, columns);
    }

    /** The documents of the Xodus store {@code storeId}. */
    public static Source xodusSource(SourceIdentifier alias, NoSqlStoreId storeId, OrderedColumns<Class<?>> columns) {
        return new NoSqlStoreSource(alias, NoSqlStoreType.XODUS, storeId, columns);
    }

    /** The documents of the Nitrite store {@code storeId}. */
    public static Source nitriteSource(SourceIdentifier alias, NoSqlStoreId storeId, OrderedColumns<Class<?>> columns) {
        return new NoSqlStoreSource(alias, NoSqlStoreType.NITRITE, storeId, columns);
    }

    /** The given documents. */
    public static Source noSqlFixedSource(List<NoSqlStoreDocument> documents) {
        return new NoSqlFixedSource(documents);
    }

    /** The NoSQL source {@code source} known as {@code alias}. */
    public static AliasedSource noSqlSourcePrecursor(SourceIdentifier alias, Source source) {
        return new NoSqlSourcePrecursor(alias, source);
    }

    /** A NoSQL document of the given fields (name to value). */
    public static NoSqlStoreDocument document(Map<String, Object> fields) {
        return new NoSqlStoreDocument(fields);
    }

    // Operations

    /** The rows of {@code source} that meet {@code condition}. */
    public static Source filteredSource(Source source, BooleanSourceExpression condition) {
        return new FilteredSource(source, condition);
    }

    /** The rows of {@code left} and {@code right} joined on {@code condition}. */
    public static JoinedSources joinedSources(JoinedSources.JoinType joinType, Source left, Source right,
            SourceExpression condition) {
        return new JoinedSources(joinType, left, right, condition);
    }

    /** The rows of {@code source} grouped by {@code groupBy}. */
    public static Source groupBySource(Source source, List<SourceExpression> groupBy) {
        return new GroupBySource(source, groupBy);
    }

    /** The {@code columns} computed over the rows of {@code source}, known as {@code alias}. */
    public static Source projectionSource(SourceIdentifier alias, Source source, OrderedColumns<SourceExpression> columns) {
        return new ProjectionSource(alias, source, columns);
    }

    /** Each distinct row of {@code source} once. */
    public static Source distinctSource(Source source) {
        return new DistinctSource(source);
    }

    /** The rows of {@code source} sorted by {@code orderBy}. */
    public static Source orderedSource(Source source, List<OrderedSource.OrderBy> orderBy) {
        return new OrderedSource(source, orderBy);
    }

    /** At most the first {@code limit} rows of {@code source}. */
    public static Source limitedSource(Source source, int limit) {
        return new LimitedSource(source, limit);
    }

    /** The rows of {@code source} after the first {@code offset}. */
    public static Source sourceWithOffset(Source source, int offset) {
        return new OffsetSource(source, offset);
    }

    /** The rows of {@code first} and {@code second} (all, or each distinct row once), known as {@code alias}. */
    public static Source unionSource(SourceIdentifier alias, boolean all, Source first, Source second) {
        return new UnionSource(alias, all, first, second);
    }

    // Parts

    /** The columns {@code names} carrying {@code values}, matched by position. */
    public static <T> OrderedColumns<T> orderedColumns(List<SourceIdentifier> names, List<T> values) {
        return new OrderedColumns<>(names, values);
    }

    /** The column named {@code name} with values of {@code valueClass}. */
    public static OrderedColumns.Column<Class<?>> columnNameAndClass(String name, Class<?> valueClass) {
        return new OrderedColumns.Column<Class<?>>(SourceIdentifier.sourceName(name), valueClass);
    }

    /** The sort key {@code expression} in the direction {@code order}. */
    public static OrderedSource.OrderBy orderBy(SourceExpression expression, OrderedSource.Order order) {
        return new OrderedSource.OrderBy(expression, order);
    }
}
