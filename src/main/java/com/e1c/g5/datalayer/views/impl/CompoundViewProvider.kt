package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.QNames

/**
 * Joins the views of several [providers]: a name finds the views of all of them, in provider order;
 * a reference type finds the view of the first provider that has one.
 */
class CompoundViewProvider(private val providers: Array<IViewProvider>) : IViewProvider {
    /**
     * Views from all providers are concatenated, so a name known to two providers makes getView
     * throw.
     */
    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> =
        providers.flatMap { it.findView(ownerName, name) }

    override fun getAllViews(): List<INamedView> = providers.flatMap { it.getAllViews() }

    /**
     * Later providers are not asked once one gives a view.
     */
    override fun findView(type: IReferenceType): IReferenceView? =
        providers.firstNotNullOfOrNull { it.findView(type) }
}
