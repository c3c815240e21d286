package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IExternalView

/**
 * External connection interface, defines external data views.
 */
interface IExternalConnection {
	/** Return all member views. */
	val views: List<IExternalView>

	/** Return all available view's names. */
	val viewNames: Iterable<LongName>
}
