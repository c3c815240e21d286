package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5rt.types.utils.INamespaceContext
import java.util.EnumMap

/**
 * Параметры выполнения запроса.
 *
 * @property cacheUsage описывает, стоит ли использовать кэш для повышения эффективности выполнения запроса
 *
 * @property cursorUsage описывает в каких кейсах стоит использовать курсоры при выполнении запроса
 *
 * @property namespaceContext Используемый при выполнении запроса контекст ns - например "system", "user"
 *
 * @property ownerContext Используемый при выполнении запроса владелец данных
 */
data class TreeSqlExecuteOptions private constructor(
    val cacheUsage: TreeSqlCacheUsage,
    val cursorUsage: TreeSqlCursorUsage,
    val namespaceContext: INamespaceContext,
    val ownerContext: OwnerContext?
) {
    /**
     * FREQUENTLY_USED_VALUES must be declared before DEFAULT and the other presets, since they
     * call create during companion initialization and would otherwise read an uninitialized map.
     */
    companion object {

        // заранее созданные опции для всех сочетаний cacheUsage и cursorUsage без ownerContext,
        // переиспользуются в create
        private val FREQUENTLY_USED_VALUES: Map<TreeSqlCacheUsage, Map<TreeSqlCursorUsage, List<TreeSqlExecuteOptions>>> =
            TreeSqlCacheUsage.values().associateWithTo(EnumMap(TreeSqlCacheUsage::class.java)) { cacheUsage ->
                TreeSqlCursorUsage.values().associateWithTo(EnumMap(TreeSqlCursorUsage::class.java)) { cursorUsage ->
                    listOf(
                        // индекс 0 - ns "system", индекс 1 - ns "user"; ownerContext - null
                        TreeSqlExecuteOptions(cacheUsage, cursorUsage, SystemNamespaceContext, null),
                        TreeSqlExecuteOptions(cacheUsage, cursorUsage, UserNamespaceContext, null)
                    )
                }
            }

        /**
         * Параметры запроса по умолчанию
         */
        @JvmField
        val DEFAULT: TreeSqlExecuteOptions = create()

        /**
         * Параметры запроса без использования курсоров
         */
        @JvmField
        val NO_CURSOR: TreeSqlExecuteOptions = create(cursorUsage = TreeSqlCursorUsage.NO)

        /**
         * Параметры запроса без использования курсоров и без использования кэша
         */
        @JvmField
        val NO_CURSOR_NO_CACHE: TreeSqlExecuteOptions = create(cacheUsage = TreeSqlCacheUsage.FALSE, cursorUsage = TreeSqlCursorUsage.NO)

        /**
         * Создать опции
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            cacheUsage: TreeSqlCacheUsage = TreeSqlCacheUsage.AUTO,
            cursorUsage: TreeSqlCursorUsage = TreeSqlCursorUsage.AUTO,
            namespaceContext: INamespaceContext = SystemNamespaceContext,
            ownerContext: OwnerContext? = null
        ): TreeSqlExecuteOptions {
            // A non-null ownerContext always gets a fresh instance, because the cached options are
            // built only with a null ownerContext.
            return if (ownerContext != null) {
                TreeSqlExecuteOptions(cacheUsage, cursorUsage, namespaceContext, ownerContext)
            } else {
                // Only the two known namespace contexts are served from the cache; any other
                // context gets a new instance each call, so callers must compare options with
                // equals rather than by identity.
                when (namespaceContext) {
                    // Index 0 holds the SystemNamespaceContext variant, as fixed by the list order
                    // in FREQUENTLY_USED_VALUES; getValue cannot fail because the map covers every
                    // enum value.
                    SystemNamespaceContext -> FREQUENTLY_USED_VALUES.getValue(cacheUsage).getValue(cursorUsage)[0]
                    // Index 1 holds the UserNamespaceContext variant, so reordering the cached
                    // list would silently swap namespaces.
                    UserNamespaceContext -> FREQUENTLY_USED_VALUES.getValue(cacheUsage).getValue(cursorUsage)[1]
                    else -> TreeSqlExecuteOptions(cacheUsage, cursorUsage, namespaceContext, ownerContext)
                }
            }
        }
    }
}
