package com.e1c.g5.treesql.parser

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Creates the parsers of TreeSQL text.
 */
object TreeSqlParserFactory : ITreeSqlParserFactory {
    /** The parser reads English keywords whatever [langAlias]; the namespace and the syntax flags leave the syntax as it is. */
    override fun create(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        namespaceContext: INamespaceContext,
        ownerName: QNames?,
        langAlias: LangAlias,
        isV8: Boolean,
        extendedSyntax: Boolean,
    ): ITreeSqlParser = TreeSqlParser(typeMirrorRegistry, ownerName)
}
