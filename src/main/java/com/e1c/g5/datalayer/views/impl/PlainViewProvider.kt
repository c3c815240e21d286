package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.QNames

/**
 * The [views] a caller gives (e.g. [TableView]s), found by their names; no reference types.
 */
class PlainViewProvider(private val views: List<INamedView>) : IViewProvider {
    /**
     * Each view decides by nameFits, so several views may match one name.
     */
    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> =
        views.filter { it.nameFits(ownerName, name) }

    /**
     * The list given to the constructor.
     */
    override fun getAllViews(): List<INamedView> = views

    /**
     * This provider never has reference types.
     */
    override fun findView(type: IReferenceType): IReferenceView? = null
}
