/*
 * Flattens one view field's mapping into its database-field entries, each an essence paired with a
 * column name, by concatenating every map in dbFields.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName

internal object DbFieldEntriesOfMapping : (Map.Entry<ShortName, FieldMapping>) -> Sequence<Map.Entry<IDbFieldEssence, String>> {
    override fun invoke(item: Map.Entry<ShortName, FieldMapping>): Sequence<Map.Entry<IDbFieldEssence, String>> {
        return item.value.dbFields.asSequence().flatMap { it.entries.asSequence() }
    }
}
