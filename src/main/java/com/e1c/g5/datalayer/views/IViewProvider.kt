package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5rt.types.utils.QNames

/**
 * Gives the views that queries can name: the schema.
 */
interface IViewProvider {
    /**
     * The views that [name], written in a query of the owner [ownerName] (`null`: of no owner),
     * refers to; empty when there is none, several when the name is ambiguous.
     */
    fun findView(ownerName: QNames?, name: LongName): List<INamedView>

    /**
     * All views this provider knows by name.
     */
    fun getAllViews(): List<INamedView>

    /**
     * The view whose records the values of [type] refer to, or `null` when this provider has none.
     */
    fun findView(type: IReferenceType): IReferenceView?

    /**
     * The view [name] refers to, seen from no owner, or `null` when there is none; throws
     * [IllegalStateException] when the name is ambiguous.
     */
    fun getView(name: LongName): INamedView? {
        // Owner is null, so a name seen only from some owner is not found here.
        val views = findView(null, name)
        // Several matches throw IllegalStateException; no match gives null.
        check(views.size <= 1) { "View name $name is ambiguous" }
        return views.firstOrNull()
    }
}
