package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.utils.QNames

/**
 * The views of a base provider plus the temp tables that the statements of a batch create and drop, tracked while
 * the batch is analysed without being run. A temp table hides a base view of the same name.
 */
class DumbTempTablesViewProvider private constructor(
    private val baseViewProvider: IViewProvider,
    private val failOnDuplicate: Boolean
) : IViewProvider {
    /**
     * Insertion order is kept, so getAllViews lists temp tables in creation order. A replaced
     * table keeps the place of the one it replaced.
     */
    private val tempTables = LinkedHashMap<LongName, ITempTableView>()

    /**
     * Adds the temp table [view], created by a statement at [position]. A temp table of the same name is replaced,
     * or, when the provider fails on duplicates, refused with a validation error.
     */
    fun addView(view: ITempTableView, position: TextPosition) {
        // Only other temp tables count as duplicates. A temp table may take the name of a base
        // view without error.
        if (failOnDuplicate && view.name in tempTables) {
            throw TreeSqlValidationException(position, messages.temp_table_already_exists(view.name))
        }
        // Without failOnDuplicate, a second table of the same name silently replaces the first.
        tempTables[view.name] = view
    }

    /**
     * Removes the temp table [name], if there is one.
     */
    fun removeView(name: LongName) {
        // Removing a name that is absent does nothing. A base view of that name becomes visible
        // again.
        tempTables.remove(name)
    }

    /**
     * A temp table matches by name alone, whatever ownerName is, and the base provider is then not
     * asked.
     */
    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> =
        tempTables[name]?.let { listOf(it) } ?: baseViewProvider.findView(ownerName, name)

    /**
     * Base views hidden by a temp table are left out, so each name appears once; the temp tables
     * come last.
     */
    override fun getAllViews(): List<INamedView> =
        baseViewProvider.getAllViews().filter { it.name !in tempTables } + tempTables.values

    /**
     * Temp tables are never found by reference type; only base views are.
     */
    override fun findView(type: IReferenceType): IReferenceView? = baseViewProvider.findView(type)

    companion object {
        /**
         * A provider over [viewProvider] without temp tables yet; [failOnDuplicate] tells whether adding a temp
         * table whose name is taken is an error.
         */
        fun create(viewProvider: IViewProvider, failOnDuplicate: Boolean): DumbTempTablesViewProvider =
            DumbTempTablesViewProvider(viewProvider, failOnDuplicate)
    }
}
