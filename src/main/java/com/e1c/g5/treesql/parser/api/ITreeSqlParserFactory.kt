package com.e1c.g5.treesql.parser.api

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Creates parsers set up for one namespace, owner and language.
 */
interface ITreeSqlParserFactory {
    /**
     * Creates a parser.
     *
     * @param typeMirrorRegistry the types that type names in the text resolve to
     * @param namespaceContext the namespace names in the text resolve in
     * @param ownerName the owner of the text, if any, for names relative to it
     * @param langAlias the language of the keywords
     * @param isV8 whether the text follows the 1C:Enterprise 8 query syntax
     * @param extendedSyntax whether the internal extensions of the syntax are accepted
     */
    fun create(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        namespaceContext: INamespaceContext,
        ownerName: QNames?,
        langAlias: LangAlias,
        isV8: Boolean,
        extendedSyntax: Boolean,
    ): ITreeSqlParser
}
