package com.e1c.g5rt.utils.common

/**
 * Language of keywords and names in query texts.
 */
enum class LangAlias {
    /** English. */
    EN,

    /** Russian. */
    RU
}
