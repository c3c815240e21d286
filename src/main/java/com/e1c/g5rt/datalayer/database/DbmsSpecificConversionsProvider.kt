/*
 * Maps primitive type mirrors to what one DBMS needs: the Java class of a column, an SQL column
 * type and a constant source expression. The only state is databaseType, fixed at construction, so
 * every result depends on the type mirror, the facets and that one value. getDbColumnType works
 * out the length and fractional-seconds facets once. It then picks a type name and a JDBC type for
 * each nature. It builds the SqlType with the class from getColumnClass, except for a Boolean on
 * MS SQL Server.
 */
package com.e1c.g5rt.datalayer.database

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.expression.SourceExpressions
import com._1c.dmf.sql.SqlType
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5rt.bytes.ByteString
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.math.BigDecimal
import java.sql.Types
import java.util.UUID

/**
 * The column classes and column types of [databaseType] for the primitive types. Booleans are
 * `BINARY(1)` on MS SQL Server; SQLite keeps dates and times as text; H2 compares case-insensitive
 * strings as `VARCHAR_IGNORECASE`; a missing length is the DBMS's longest (or unlimited) one.
 */
class DbmsSpecificConversionsProvider(private val databaseType: DatabaseType) : IDBMSSpecificConversionsProvider {
    /**
     * Boxed classes are used throughout, so a class can describe a nullable value. Instant and
     * Uuid get a class here, but getDbColumnType throws for them, like any nature not listed
     * there.
     */
    override fun getColumnClass(typeMirror: PrimitiveTypeMirror): Class<*> = when (typeMirror.nature) {
        PrimitiveTypeNature.Boolean -> java.lang.Boolean::class.java
        PrimitiveTypeNature.String -> String::class.java
        PrimitiveTypeNature.Decimal -> BigDecimal::class.java
        PrimitiveTypeNature.Integer -> Integer::class.java
        PrimitiveTypeNature.Long -> java.lang.Long::class.java
        PrimitiveTypeNature.Binary -> ByteArray::class.java
        PrimitiveTypeNature.LocalDate -> LocalDate::class.java
        PrimitiveTypeNature.LocalTime -> LocalTime::class.java
        PrimitiveTypeNature.LocalDateTime -> LocalDateTime::class.java
        PrimitiveTypeNature.Instant -> Instant::class.java
        PrimitiveTypeNature.Uuid -> UUID::class.java
        else -> throw IllegalArgumentException("No column class of $typeMirror")
    }

    override fun getDbColumnType(
        typeMirror: PrimitiveTypeMirror,
        fixedLength: Boolean,
        length: Int?,
        precision: Int?,
        scale: Int?,
        caseSensitive: Boolean?,
        fractionalSecondsLength: Int?
    ): SqlType {
        val sqlite = databaseType == DatabaseType.SQLITE
        val msSql = databaseType == DatabaseType.MS_SQL_SERVER
        // The facet is added to a type name as written. A length of 50 gives "(50)", so
        // NVARCHAR(50) on MS SQL Server. A null length gives "(MAX)" there and "" on every other
        // DBMS.
        val lengthFacet = length?.let { "($it)" } ?: if (msSql) "(MAX)" else ""
        // A given fractionalSecondsLength wins, even 0. Without one, H2 takes 9 and MS SQL Server
        // takes 7, while other DBMSs get no facet and keep their own default precision.
        val fraction = fractionalSecondsLength ?: when (databaseType) {
            DatabaseType.H2 -> 9
            DatabaseType.MS_SQL_SERVER -> 7
            else -> null
        }
        val fractionFacet = fraction?.let { "($it)" } ?: ""
        val nature = typeMirror.nature
        val (name, jdbcType) = when (nature) {
            PrimitiveTypeNature.Boolean -> if (msSql) "BINARY(1)" to Types.BINARY else "BOOLEAN" to Types.BOOLEAN
            PrimitiveTypeNature.String -> when (databaseType) {
                DatabaseType.SQLITE -> "TEXT"
                // On PostgreSQL, an unlimited string becomes TEXT instead of a bare VARCHAR.
                DatabaseType.POSTGRESQL -> if (length == null) "TEXT" else "VARCHAR$lengthFacet"
                DatabaseType.MS_SQL_SERVER -> "NVARCHAR$lengthFacet"
                // Only an explicit false selects VARCHAR_IGNORECASE; null counts as
                // case-sensitive. No other DBMS looks at caseSensitive.
                DatabaseType.H2 -> (if (caseSensitive == false) "VARCHAR_IGNORECASE" else "VARCHAR") + lengthFacet
                else -> "VARCHAR$lengthFacet"
            } to Types.VARCHAR
            // A null precision, or any SQLite column, gives a bare NUMERIC. Otherwise precision is
            // raised to at least 1 and a null scale becomes 0: precision 0 gives NUMERIC(1,0), and
            // 10 with 2 gives NUMERIC(10,2).
            PrimitiveTypeNature.Decimal ->
                (if (precision == null || sqlite) "NUMERIC" else "NUMERIC(${precision.coerceAtLeast(1)},${scale ?: 0})") to Types.NUMERIC
            PrimitiveTypeNature.Integer -> "INTEGER" to Types.INTEGER
            PrimitiveTypeNature.Long -> "BIGINT" to Types.BIGINT
            // SQLite and PostgreSQL drop fixedLength and length from the name, yet the JDBC type
            // below still follows fixedLength. Elsewhere a fixed length of 16 gives BINARY(16),
            // and a variable null length gives VARBINARY(MAX) on MS SQL Server.
            PrimitiveTypeNature.Binary -> when (databaseType) {
                DatabaseType.SQLITE -> "BLOB"
                DatabaseType.POSTGRESQL -> "BYTEA"
                else -> (if (fixedLength) "BINARY" else "VARBINARY") + lengthFacet
            } to if (fixedLength) Types.BINARY else Types.VARBINARY
            PrimitiveTypeNature.LocalDate -> (if (sqlite) "TEXT" else "DATE") to Types.DATE
            // On H2, a time without a given fraction becomes TIME(9).
            PrimitiveTypeNature.LocalTime -> (if (sqlite) "TEXT" else "TIME$fractionFacet") to Types.TIME
            PrimitiveTypeNature.LocalDateTime -> when (databaseType) {
                DatabaseType.SQLITE -> "TEXT"
                // Without a given fraction this yields DATETIME2(7).
                DatabaseType.MS_SQL_SERVER -> "DATETIME2$fractionFacet"
                else -> "TIMESTAMP$fractionFacet"
            } to Types.TIMESTAMP
            else -> throw IllegalArgumentException("No DB column type of $typeMirror")
        }
        // A BINARY(1) column holds bytes, so a Boolean on MS SQL Server is read as ByteArray
        // rather than as the Boolean class.
        return SqlType(name, jdbcType, if (msSql && nature == PrimitiveTypeNature.Boolean) ByteArray::class.java else getColumnClass(typeMirror))
    }

    /** A constant as the source processor holds it: byte strings as byte arrays, NULL as the NULL expression. */
    override fun getConstantSourceExpression(typeMirror: PrimitiveTypeMirror, value: Any?): SourceExpression =
        SourceExpressions.constant(if (value is ByteString) value.toByteArray() else value)
}
