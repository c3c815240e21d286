package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.types.utils.QNames

/**
 * A view that queries can name.
 */
interface INamedView : IView {
    /**
     * The full name of the view.
     */
    val name: LongName

    /**
     * Whether [name], written in a query of the owner [ownerName] (`null`: of no owner), refers to
     * this view.
     */
    fun nameFits(ownerName: QNames?, name: LongName): Boolean = this.name == name
}
