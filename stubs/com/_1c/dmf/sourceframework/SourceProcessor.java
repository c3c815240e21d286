// Stand-in for the outside DMF framework's source processor (can't be had here): runs source trees in memory.
package com._1c.dmf.sourceframework;

import com._1c.dmf.nosql.NoSqlStoreDocument;
import com._1c.dmf.nosql.QueryNoSql;
import com._1c.dmf.source.*;
import com._1c.dmf.source.aggregate.SourceAggregateFunction;
import com._1c.dmf.source.expression.*;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sql.*;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com._1c.dmf.sqlframework.SqlExecutionException;
import java.math.*;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import org.threeten.bp.*;
import org.threeten.bp.temporal.*;

/**
 * The source processor {@link SourceProcessorFactory} makes: runs a source tree in memory, in the calling thread. Rows
 * are computed at the first {@code next()}, the root's projected values when read; a failure (but one of the SQL part)
 * comes as one row whose values raise it, so that the reader gets a {@link SourceException}.
 */
final class SourceProcessor implements ISourceProcessor {
    private static final Object NF = new Object();
    private static final LocalDateTime DB_ENG_ZERO = LocalDateTime.of(1, 1, 1, 0, 0);
    private final ISourceSettings settings;
    private final Map<SqlSourceId, ISqlExecutor> sqlExecutors;
    private final Map<CustomSourceId, SourceProcessorDelegate<ICustomSourceConnection>> customSources;
    private final Map<NoSqlStoreId, SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr>> noSqlStores;

    /**
     * A processor over the given sources (the maps are copied; {@code executor} is not used).
     */
    SourceProcessor(
            ISourceSettings settings,
            Map<SqlSourceId, ISqlExecutor> sqlExecutors,
            Map<CustomSourceId, SourceProcessorDelegate<ICustomSourceConnection>> customSources,
            Map<NoSqlStoreId, SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr>> noSqlStores,
            Executor executor) {
        this.settings = settings;
        this.sqlExecutors = new HashMap<>(sqlExecutors);
        this.customSources = new HashMap<>(customSources);
        this.noSqlStores = new HashMap<>(noSqlStores);
    }

    @Override
    public IRowSet execute(Source source) {
        return new IRowSet() {
            private List<R> rows;
            private int at = -1;

            @Override
            public boolean next() {
                if (rows == null) {
                    try {
                        rows = eval(source, null);
                    } catch (SqlExecutionException e) {
                        throw e;
                    } catch (RuntimeException e) {
                        R failed = new R(null, null, null, null);
                        failed.err = asSource(e);
                        rows = List.of(failed);
                    }
                }
                return ++at < rows.size();
            }

            @Override
            public IRow getRow() {
                return rows.get(at);
            }

            @Override
            public void close() {
                rows = List.of();
            }
        };
    }

    /** A row: columns under an alias (of a leaf, a projection or a union), a pair of rows, a group, or NULLs. */
    private final class R implements IRow {
        SourceIdentifier alias;
        List<SourceIdentifier> names;
        Object[] v;
        SourceExpression[] ex;
        R a;
        R b;
        Map<String, Object> doc;
        List<R> group;
        Set<SourceIdentifier> nulls;
        SourceException err;

        R(SourceIdentifier alias, List<SourceIdentifier> names, Object[] v, R a) {
            this.alias = alias;
            this.names = names;
            this.v = v;
            this.a = a;
        }

        @Override
        public Object getObject(int i) {
            if (err != null) throw err;
            if (v == null) return a.getObject(i);
            if (v[i] == NF) {
                try {
                    v[i] = ev(ex[i], a);
                } catch (RuntimeException e) {
                    throw asSource(e);
                }
            }
            return v[i];
        }

        Object look(SourceIdentifier s, SourceIdentifier c) {
            if (nulls != null) return nulls.contains(s) ? null : NF;
            if (s.equals(alias)) {
                if (doc != null) return doc.get(c.getName());
                int i = names.indexOf(c);
                if (i >= 0) return getObject(i);
            }
            Object o = a == null ? NF : a.look(s, c);
            return o != NF || b == null ? o : b.look(s, c);
        }

        List<R> group() {
            return group != null ? group : a != null && nulls == null ? a.group() : null;
        }
    }

    private R pair(R a, R b) {
        R r = new R(null, null, null, a);
        r.b = b;
        return b == null ? a : r;
    }

    private R groupRow(List<R> members) {
        R r = new R(null, null, null, members.isEmpty() ? null : members.get(0));
        r.group = members;
        return r;
    }

    private List<R> eval(Source s, R o) {
        if (s instanceof DualSource) return List.of(new R(null, List.of(), new Object[0], null));
        if (s instanceof TableSource t) {
            return select(SqlSourceId.defaultId(), t.getTable().toString(),
                    t.getColumns().stream().map(SqlIdentifier::getName).toList(), t.getTypes(), t.getAlias());
        }
        if (s instanceof TemporaryTableSource t) {
            return select(t.getSqlSourceId(), SqlIdentifier.name(t.getOriginalName().getName()).toString(),
                    t.getColumns().getNames().stream().map(SourceIdentifier::getName).toList(), t.getColumns().getValues(), t.getAlias());
        }
        if (s instanceof CustomSource c) return custom(c);
        if (s instanceof NoSqlSourcePrecursor p) return documents(p.getSource(), p.getAlias());
        if (s instanceof NoSqlStoreSource || s instanceof NoSqlFixedSource) {
            return documents(s, s instanceof AliasedSource a ? a.getAlias() : null);
        }
        List<R> out = new ArrayList<>();
        if (s instanceof FilteredSource f) {
            for (R r : grouped(eval(f.getSource(), o), f.getSource(), f.getCondition())) {
                if (Boolean.TRUE.equals(ev(f.getCondition(), pair(r, o)))) out.add(r);
            }
            return out;
        }
        if (s instanceof JoinedSources j) {
            List<R> left = eval(j.getLeft(), o);
            List<R> right = eval(j.getRight(), o);
            JoinedSources.JoinType type = j.getJoinType();
            boolean[] hit = new boolean[right.size()];
            for (R l : left) {
                boolean any = false;
                for (int i = 0; i < right.size(); i++) {
                    R p = pair(l, right.get(i));
                    if (Boolean.TRUE.equals(ev(j.getCondition(), pair(p, o)))) {
                        out.add(p);
                        any = hit[i] = true;
                    }
                }
                if (!any && (type == JoinedSources.JoinType.LEFT || type == JoinedSources.JoinType.FULL)) {
                    out.add(pair(l, nullRow(j.getRight())));
                }
            }
            for (int i = 0; i < right.size(); i++) {
                if (!hit[i] && (type == JoinedSources.JoinType.RIGHT || type == JoinedSources.JoinType.FULL)) {
                    out.add(pair(nullRow(j.getLeft()), right.get(i)));
                }
            }
            return out;
        }
        if (s instanceof GroupBySource g) {
            Map<List<Object>, List<R>> groups = new TreeMap<>(this::compareKeys);
            for (R r : eval(g.getSource(), o)) {
                List<Object> key = new ArrayList<>();
                for (SourceExpression e : g.getGroupBy()) key.add(ev(e, pair(r, o)));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            groups.values().forEach(m -> out.add(groupRow(m)));
            return out;
        }
        if (s instanceof ProjectionSource p) {
            List<SourceExpression> exprs = p.getColumns().getValues();
            for (R r : grouped(eval(p.getSource(), o), p.getSource(), exprs)) {
                Object[] v = new Object[exprs.size()];
                Arrays.fill(v, NF);
                out.add(new R(p.getAlias(), p.getColumns().getNames(), v, pair(r, o)));
                out.get(out.size() - 1).ex = exprs.toArray(new SourceExpression[0]);
            }
            return out;
        }
        if (s instanceof DistinctSource d) return distinct(eval(d.getSource(), o));
        if (s instanceof OrderedSource os) {
            List<OrderedSource.OrderBy> orderBy = os.getOrderBy();
            List<Object[]> keyed = new ArrayList<>();
            for (R r : grouped(eval(os.getSource(), o), os.getSource(), orderBy)) {
                Object[] key = new Object[orderBy.size() + 1];
                for (int i = 0; i < orderBy.size(); i++) key[i] = ev(orderBy.get(i).getExpression(), pair(r, o));
                key[orderBy.size()] = r;
                keyed.add(key);
            }
            keyed.sort((x, y) -> {
                for (int i = 0; i < orderBy.size(); i++) {
                    int c = compareNullable(x[i], y[i]);
                    if (c != 0) return orderBy.get(i).getOrder() == OrderedSource.Order.DESC ? -c : c;
                }
                return 0;
            });
            keyed.forEach(k -> out.add((R) k[orderBy.size()]));
            return out;
        }
        if (s instanceof LimitedSource || s instanceof OffsetSource) {
            List<R> in = eval(inner(s), o);
            int n = Math.min(Math.max(s instanceof LimitedSource l ? l.getLimit() : ((OffsetSource) s).getOffset(), 0), in.size());
            return s instanceof LimitedSource ? in.subList(0, n) : in.subList(n, in.size());
        }
        if (s instanceof UnionSource u) {
            List<SourceIdentifier> names = names(u.getFirst());
            for (Source part : List.of(u.getFirst(), u.getSecond())) {
                for (R r : eval(part, o)) out.add(new R(u.getAlias(), names, null, r));
            }
            return u.isAll() ? out : distinct(out);
        }
        throw new SourceException("Unknown source " + s);
    }

    /** The rows of a table read through the SQL executor {@code id}, each column by its class's getter. */
    private List<R> select(SqlSourceId id, String table, List<String> cols, List<Class<?>> types, SourceIdentifier alias) {
        ISqlExecutor executor = sqlExecutors.get(id);
        if (executor == null) throw new SourceException("No SQL executor " + id);
        StringJoiner text = new StringJoiner(", ", "SELECT ", " FROM " + table).setEmptyValue("SELECT 1 FROM " + table);
        List<SourceIdentifier> names = new ArrayList<>();
        for (String c : cols) {
            text.add(SqlIdentifier.name(c).toString());
            names.add(SourceIdentifier.sourceName(c));
        }
        List<R> out = new ArrayList<>();
        try (ISqlRowSet rows = executor.executeQuery(new SqlOperator(text.toString()))) {
            while (rows.next()) {
                Object[] v = new Object[cols.size()];
                for (int i = 0; i < v.length; i++) v[i] = read(rows, i + 1, types.get(i));
                out.add(new R(alias, names, v, null));
            }
        }
        return out;
    }

    private static Object read(ISqlRow row, int i, Class<?> c) {
        if (c == String.class) return row.getString(i);
        if (c == Boolean.class) return row.getBoolean(i);
        if (c == byte[].class) return row.getBytes(i);
        if (c == LocalDate.class) return row.getLocalDate(i);
        if (c == LocalTime.class) return row.getLocalTime(i);
        if (c == LocalDateTime.class) return row.getLocalDateTime(i);
        if (c == Integer.class) return row.getInteger(i);
        BigDecimal d = row.getBigDecimal(i);
        return d == null || c != Long.class ? d : (Object) d.longValueExact();
    }

    private List<R> custom(CustomSource c) {
        SourceProcessorDelegate<ICustomSourceConnection> delegate = customSources.get(c.getId());
        if (delegate == null) throw new SourceException("No custom source " + c.getId());
        List<SourceIdentifier> names = c.getColumns().getNames();
        List<Class<?>> types = c.getColumns().getValues();
        List<R> out = new ArrayList<>();
        try (IRowSet rows = delegate.getProcessor().execute(c)) {
            while (rows.next()) {
                Object[] v = new Object[names.size()];
                for (int i = 0; i < v.length; i++) v[i] = cast(rows.getRow().getObject(i), types.get(i));
                out.add(new R(c.getAlias(), names, v, null));
            }
        } catch (RuntimeException e) {
            throw asSource(e);
        }
        return out;
    }

    private List<R> documents(Source s, SourceIdentifier alias) {
        List<NoSqlStoreDocument> documents;
        if (s instanceof NoSqlFixedSource f) {
            documents = f.getDocuments();
        } else {
            NoSqlStoreId id = ((NoSqlStoreSource) s).getStoreId();
            SourceProcessorDelegate<NoSqlSourceJavaProcessorAbstr> delegate = noSqlStores.get(id);
            if (delegate == null) throw new SourceException("No NoSQL store " + id);
            try {
                documents = delegate.getProcessor().process(new QueryNoSql(List.of())).asList();
            } catch (RuntimeException e) {
                throw asSource(e);
            }
        }
        List<R> out = new ArrayList<>();
        for (NoSqlStoreDocument d : documents) {
            R r = new R(alias, null, null, null);
            r.doc = d.getFields();
            out.add(r);
        }
        return out;
    }

    private static SourceException asSource(RuntimeException e) {
        return e instanceof SourceException s ? s : new SourceException(String.valueOf(e.getMessage()), e);
    }

    /** The rows as one group where the expressions aggregate over a source that is not grouped. */
    private List<R> grouped(List<R> rows, Source source, Object expressions) {
        return !isGrouped(source) && hasAggregate(expressions) ? List.of(groupRow(rows)) : rows;
    }

    private boolean isGrouped(Source s) {
        if (s instanceof FilteredSource f) return isGrouped(f.getSource()) || hasAggregate(f.getCondition());
        if (s instanceof OrderedSource o) return isGrouped(o.getSource()) || hasAggregate(o.getOrderBy());
        return s instanceof GroupBySource;
    }

    private static boolean hasAggregate(Object x) {
        if (x instanceof AggregateSourceExpression) return true;
        if (x instanceof SourceExpression e) return hasAggregate(Arrays.asList(e.parts()));
        if (x instanceof OrderedSource.OrderBy o) return hasAggregate(o.getExpression());
        if (x instanceof CaseSourceExpression.When w) return hasAggregate(w.getCondition()) || hasAggregate(w.getValue());
        if (x instanceof CaseSourceExpression.SearchWhen w) return hasAggregate(w.getMatch()) || hasAggregate(w.getValue());
        if (x instanceof Iterable<?> i) {
            for (Object y : i) if (hasAggregate(y)) return true;
        }
        return false;
    }

    private R nullRow(Source s) {
        R r = new R(null, null, null, null);
        r.nulls = new HashSet<>();
        aliases(s, r.nulls);
        return r;
    }

    private static Source inner(Source s) {
        if (s instanceof FilteredSource f) return f.getSource();
        if (s instanceof GroupBySource g) return g.getSource();
        if (s instanceof DistinctSource d) return d.getSource();
        if (s instanceof OrderedSource o) return o.getSource();
        if (s instanceof LimitedSource l) return l.getSource();
        return s instanceof OffsetSource f ? f.getSource() : null;
    }

    private static void aliases(Source s, Set<SourceIdentifier> into) {
        if (s instanceof AliasedSource a) {
            into.add(a.getAlias());
        } else if (s instanceof JoinedSources j) {
            aliases(j.getLeft(), into);
            aliases(j.getRight(), into);
        } else if (inner(s) != null) {
            aliases(inner(s), into);
        }
    }

    private static List<SourceIdentifier> names(Source s) {
        if (s instanceof ProjectionSource p) return p.getColumns().getNames();
        if (s instanceof UnionSource u) return names(u.getFirst());
        return inner(s) != null ? names(inner(s)) : List.of();
    }

    private List<R> distinct(List<R> rows) {
        Set<List<Object>> seen = new TreeSet<>(this::compareKeys);
        List<R> out = new ArrayList<>();
        for (R r : rows) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < r.names.size(); i++) key.add(r.getObject(i));
            if (seen.add(key)) out.add(r);
        }
        return out;
    }

    private int compareKeys(List<Object> x, List<Object> y) {
        int c = 0;
        for (int i = 0; i < x.size() && c == 0; i++) c = compareNullable(x.get(i), y.get(i));
        return c;
    }

    /** NULL first. */
    private int compareNullable(Object x, Object y) {
        return x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(Object x, Object y) {
        if (x instanceof String a && y instanceof String b) return settings.getCollator().compare(a, b);
        if (x instanceof Number && y instanceof Number) return num(x).compareTo(num(y));
        if (x instanceof byte[] a && y instanceof byte[] b) return Arrays.compareUnsigned(a, b);
        if (x instanceof LocalDate || y instanceof LocalDate) {
            x = dateTime(x);
            y = dateTime(y);
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) return ((Comparable) x).compareTo(y);
        throw new SourceException("Cannot compare " + x + " with " + y);
    }

    private static Object dateTime(Object x) {
        return x instanceof LocalDate d ? d.atStartOfDay() : x;
    }

    private static BigDecimal num(Object x) {
        if (x instanceof BigDecimal d) return d;
        if (x instanceof Number || x instanceof String) return new BigDecimal(x.toString().trim());
        if (x instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        throw new SourceException("Not a number: " + x);
    }

    private static Boolean bool(Object x) {
        if (x == null || x instanceof Boolean) return (Boolean) x;
        if (x instanceof String s) return Boolean.parseBoolean(s.trim());
        return num(x).signum() != 0;
    }

    private static int integer(Object x) {
        return num(x).intValue();
    }

    private static Object cast(Object v, Class<?> c) {
        if (v == null || c.isInstance(v)) return v;
        if (c == BigDecimal.class) return num(v);
        if (c == Integer.class) return num(v).setScale(0, RoundingMode.DOWN).intValueExact();
        if (c == Long.class) return num(v).setScale(0, RoundingMode.DOWN).longValueExact();
        if (c == Boolean.class) return bool(v);
        if (c == String.class) return v instanceof BigDecimal d ? d.toPlainString() : v.toString();
        if (c == LocalDate.class) return v instanceof LocalDateTime d ? d.toLocalDate() : LocalDate.parse(v.toString());
        if (c == LocalDateTime.class) return v instanceof LocalDate d ? d.atStartOfDay() : LocalDateTime.parse(v.toString());
        if (c == LocalTime.class) return v instanceof LocalDateTime d ? d.toLocalTime() : LocalTime.parse(v.toString());
        throw new SourceException("Cannot convert " + v + " to " + c.getName());
    }

    private Object column(R r, SourceIdentifier source, SourceIdentifier column) {
        Object v = r == null ? NF : r.look(source, column);
        if (v == NF) throw new SourceException("Unknown column " + source + "." + column);
        return v;
    }

    /** The values of {@code es} over {@code r}; null where one of them is NULL. */
    private Object[] values(R r, SourceExpression... es) {
        Object[] v = new Object[es.length];
        for (int i = 0; i < es.length; i++) if ((v[i] = ev(es[i], r)) == null) return null;
        return v;
    }

    /** The value of {@code e} over the row {@code r} (SQL NULL is null; logic is three-valued). */
    private Object ev(SourceExpression e, R r) {
        if (e instanceof ConstantSourceExpression c) return c.getValue();
        if (e instanceof NullSourceExpression) return null;
        if (e instanceof ColumnSourceExpression c) return column(r, c.getSource(), c.getColumn());
        if (e instanceof NoSqlColumnPrecursorSourceExpression c) {
            return cast(column(r, c.getSource(), c.getColumn().getName()), c.getColumn().getValue());
        }
        if (e instanceof AndSourceExpression || e instanceof OrSourceExpression) {
            Boolean stop = e instanceof OrSourceExpression;
            SourceExpression[] p = e instanceof AndSourceExpression a ? new SourceExpression[] {a.getLeft(), a.getRight()}
                    : new SourceExpression[] {((OrSourceExpression) e).getLeft(), ((OrSourceExpression) e).getRight()};
            Object x = bool(ev(p[0], r));
            if (stop.equals(x)) return stop;
            Object y = bool(ev(p[1], r));
            return stop.equals(y) ? stop : x == null || y == null ? null : !stop;
        }
        if (e instanceof NotSourceExpression n) {
            Boolean x = bool(ev(n.getOperand(), r));
            return x == null ? null : !x;
        }
        if (e instanceof CastToBoolSourceExpression c) return bool(ev(c.getOperand(), r));
        if (e instanceof IsNullSourceExpression n) return ev(n.getOperand(), r) == null;
        if (e instanceof NotNullSourceExpression n) return ev(n.getOperand(), r) != null;
        if (e instanceof CompareSourceExpression c) {
            Object[] p = values(r, c.getLeft(), c.getRight());
            if (p == null) return null;
            int k = compare(p[0], p[1]);
            return e instanceof EqSourceExpression ? k == 0 : e instanceof NeqSourceExpression ? k != 0
                    : e instanceof LtSourceExpression ? k < 0 : e instanceof LteSourceExpression ? k <= 0
                    : e instanceof GtSourceExpression ? k > 0 : k >= 0;
        }
        if (e instanceof InListSourceExpression || e instanceof InSelectSourceExpression) {
            List<Object> list = new ArrayList<>();
            Object x;
            if (e instanceof InListSourceExpression i) {
                x = ev(i.getCheck(), r);
                for (SourceExpression v : i.getValues()) list.add(ev(v, r));
            } else {
                x = ev(((InSelectSourceExpression) e).getCheck(), r);
                for (R row : eval(((InSelectSourceExpression) e).getSource(), r)) list.add(row.getObject(0));
            }
            if (list.isEmpty()) return false;
            for (Object y : list) if (x != null && y != null && compare(x, y) == 0) return true;
            return x == null || list.contains(null) ? null : Boolean.FALSE;
        }
        if (e instanceof ExistsSourceExpression x) return !eval(x.getSource(), r).isEmpty();
        if (e instanceof LikeSourceExpression l) {
            Object[] p = values(r, l.getCheck(), l.getPattern());
            Object escape = ev(l.getEscape(), r);
            return p == null ? null : like(p[0].toString(), p[1].toString(), escape == null ? "" : escape.toString());
        }
        if (e instanceof AssertSourceExpression a) return check(a.getCondition(), a.getMessage(), r);
        if (e instanceof GuardedValueSourceExpression g) {
            check(g.getCondition(), g.getMessage(), r);
            return ev(g.getValue(), r);
        }
        if (e instanceof BinarySourceExpression b) {
            Object[] p = values(r, b.getLeft(), b.getRight());
            if (p == null) return null;
            if (e instanceof ConcatSourceExpression) {
                if (!(p[0] instanceof byte[] x && p[1] instanceof byte[] y)) return p[0].toString() + p[1];
                byte[] joined = Arrays.copyOf(x, x.length + y.length);
                System.arraycopy(y, 0, joined, x.length, y.length);
                return joined;
            }
            BigDecimal x = num(p[0]);
            BigDecimal y = num(p[1]);
            return e instanceof PlusSourceExpression ? x.add(y) : e instanceof SubtractSourceExpression ? x.subtract(y)
                    : e instanceof MultiplySourceExpression ? x.multiply(y)
                    : e instanceof DivideSourceExpression ? x.divide(y, MathContext.DECIMAL128) : x.remainder(y);
        }
        if (e instanceof UnarySourceExpression u) {
            Object x = ev(u.getOperand(), r);
            return x == null || e instanceof UnaryPositiveSourceExpression ? x : num(x).negate();
        }
        if (e instanceof CoalesceSourceExpression c) {
            Object x = ev(c.getFirst(), r);
            return x != null ? x : ev(c.getSecond(), r);
        }
        if (e instanceof LengthSourceExpression l) {
            Object x = ev(l.getOperand(), r);
            return x == null ? null : BigDecimal.valueOf(x instanceof byte[] a ? a.length : x.toString().length());
        }
        if (e instanceof SubstringSourceExpression s) {
            Object[] p = values(r, s.getString(), s.getStart(), s.getLength());
            if (p == null) return null;
            String str = p[0].toString();
            long from = Math.min(Math.max(num(p[1]).longValue() - 1, 0), str.length());
            return str.substring((int) from, (int) Math.min(Math.max(num(p[1]).longValue() - 1 + num(p[2]).longValue(), from), str.length()));
        }
        if (e instanceof TruncateSourceExpression t) {
            Object[] p = values(r, t.getOperand(), t.getDigits());
            return p == null ? null : num(p[0]).setScale(integer(p[1]), RoundingMode.DOWN);
        }
        if (e instanceof RoundSourceExpression t) {
            Object x = ev(t.getOperand(), r);
            return x == null ? null : num(x).setScale(t.getScale(), RoundingMode.HALF_UP);
        }
        if (e instanceof CastSourceExpression c) return cast(ev(c.getOperand(), r), c.getTargetClass());
        if (e instanceof CastNumericSourceExpression c) {
            Object x = ev(c.getOperand(), r);
            BigDecimal d = x == null ? null : num(x).setScale(c.getScale(), RoundingMode.HALF_UP);
            if (d != null && d.signum() != 0 && d.precision() - d.scale() > c.getPrecision() - c.getScale()) {
                throw new SourceException("Numeric value out of range: " + d);
            }
            return d;
        }
        if (e instanceof CastArraySourceExpression c) {
            Object x = ev(c.getOperand(), r);
            int n = c.getLength();
            boolean pad = !c.isVariableLength() && n < Integer.MAX_VALUE;
            if (x == null || x instanceof byte[]) return x == null || ((byte[]) x).length <= n && !pad ? x : Arrays.copyOf((byte[]) x, n);
            String s = x instanceof BigDecimal d ? d.toPlainString() : x.toString();
            s = s.length() > n ? s.substring(0, n) : s;
            return pad ? s + " ".repeat(n - s.length()) : s;
        }
        if (e instanceof DateTimeSourceExpression d) {
            Object[] p = values(r, d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d.getNano());
            return p == null ? null : LocalDateTime.of(integer(p[0]), integer(p[1]), integer(p[2]), integer(p[3]),
                    integer(p[4]), integer(p[5]), integer(p[6]));
        }
        if (e instanceof DateTimePartSourceExpression d) {
            Object x = ev(d.getOperand(), r);
            return x == null ? null : BigDecimal.valueOf(((TemporalAccessor) x).getLong(d.getField()));
        }
        if (e instanceof DateAddSourceExpression d) {
            Object[] p = values(r, d.getAmount(), d.getOperand());
            TemporalUnit unit = d.getField().getBaseUnit();
            return p == null ? null : ((Temporal) (unit.isTimeBased() ? dateTime(p[1]) : p[1])).plus(num(p[0]).longValue(), unit);
        }
        if (e instanceof DateDiffSourceExpression d) {
            Object[] p = values(r, d.getFirst(), d.getSecond());
            return p == null ? null
                    : BigDecimal.valueOf(d.getField().getBaseUnit().between((Temporal) dateTime(p[0]), (Temporal) dateTime(p[1])));
        }
        if (e instanceof AtTimeZoneSourceExpression a) {
            Object[] p = values(r, a.getOperand(), a.getTimeZone());
            if (p == null) return null;
            ZoneId zone;
            try {
                zone = ZoneId.of(p[1].toString());
            } catch (RuntimeException ex) {
                throw new SourceInvalidTimeZoneException("Unknown time zone " + p[1], ex);
            }
            return p[0] instanceof ZonedDateTime t ? t.withZoneSameInstant(zone).toLocalDateTime()
                    : ((LocalDateTime) dateTime(p[0])).atZone(zone);
        }
        if (e instanceof DbEngDateTimeConvertSourceExpression c) return dbEng(c, ev(c.getOperand(), r));
        if (e instanceof ComposeSourceExpression c) return cast(c.getFunction().apply(ev(c.getOperand(), r)), c.getResultClass());
        if (e instanceof FunctionSourceExpression f) {
            List<Object> arguments = new ArrayList<>();
            for (SourceExpression a : f.getArguments()) arguments.add(ev(a, r));
            return cast(f.getFunction().apply(arguments.toArray()), f.getResultClass());
        }
        if (e instanceof CaseSourceExpression c) {
            for (CaseSourceExpression.When w : c.getWhens()) {
                if (Boolean.TRUE.equals(ev(w.getCondition(), r))) return ev(w.getValue(), r);
            }
            return c.getElseValue() == null ? null : ev(c.getElseValue(), r);
        }
        if (e instanceof SimpleCaseSourceExpression c) {
            Object x = ev(c.getCheck(), r);
            for (CaseSourceExpression.SearchWhen w : c.getWhens()) {
                Object y = ev(w.getMatch(), r);
                if (x != null && y != null && compare(x, y) == 0) return ev(w.getValue(), r);
            }
            return c.getElseValue() == null ? null : ev(c.getElseValue(), r);
        }
        if (e instanceof AggregateSourceExpression a) return aggregate(a.getFunction(), r);
        throw new SourceException("Unknown expression " + e);
    }

    /** The file database's decimal date-times: seconds since 0001-01-01 (of the day for a time). */
    private static Object dbEng(DbEngDateTimeConvertSourceExpression c, Object x) {
        if (x == null) return null;
        switch (c.getConversionType()) {
            case DATE_TIME_AS_DECIMAL:
                BigDecimal d = x instanceof LocalTime t ? BigDecimal.valueOf(t.toNanoOfDay(), 9)
                        : BigDecimal.valueOf(ChronoUnit.SECONDS.between(DB_ENG_ZERO, (LocalDateTime) dateTime(x)))
                                .add(BigDecimal.valueOf(((LocalDateTime) dateTime(x)).getNano(), 9));
                return d.setScale(c.getFractionalPartLength(), RoundingMode.DOWN);
            case DECIMAL_AS_DATE_TIME:
                return DB_ENG_ZERO.plusSeconds(num(x).longValue()).plusNanos(num(x).remainder(BigDecimal.ONE).movePointRight(9).longValue());
            default:
                return LocalTime.ofNanoOfDay(num(x).remainder(BigDecimal.valueOf(86400)).movePointRight(9).longValue());
        }
    }

    /** True where {@code condition} holds; otherwise fails with {@code message}. */
    private Boolean check(BooleanSourceExpression condition, SourceExpression message, R r) {
        if (Boolean.TRUE.equals(ev(condition, r))) return true;
        String text = String.valueOf(ev(message, r));
        throw new SourceAssertionException(text, text.trim().startsWith("{"));
    }

    /** {@code LIKE}: % any string, _ one character, [..] a class, the escape character before a literal one. */
    private static boolean like(String s, String pattern, String escape) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            int close = pattern.indexOf(']', i + 2);
            if (!escape.isEmpty() && ch == escape.charAt(0) && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (ch == '[' && close > 0) {
                re.append('[').append(pattern, i + 1, close).append(']');
                i = close;
            } else {
                re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private Object aggregate(SourceAggregateFunction f, R r) {
        List<R> group = r == null ? null : r.group();
        if (group == null) throw new SourceException("An aggregate outside a group: " + f);
        if (f.getKind() == SourceAggregateFunction.Kind.COUNT_ROWS) return BigDecimal.valueOf(group.size());
        Collection<Object> values = f.isDistinct() ? new TreeSet<>(this::compare) : new ArrayList<>();
        for (R member : group) {
            Object v = ev(f.getOperand(), pair(member, r));
            if (v != null) values.add(v);
        }
        switch (f.getKind()) {
            case COUNT:
                return BigDecimal.valueOf(values.size());
            case MIN:
            case MAX:
                Object best = null;
                for (Object v : values) {
                    if (best == null || (compare(v, best) < 0) == (f.getKind() == SourceAggregateFunction.Kind.MIN)) best = v;
                }
                return best;
            default:
                if (values.isEmpty()) return null;
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : values) sum = sum.add(num(v));
                return f.getKind() == SourceAggregateFunction.Kind.SUM ? sum
                        : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128);
        }
    }
}
