package com.e1c.g5.datalayer.misc

/**
 * Turns names of the query language into names usable as DBMS identifiers: Latin letters, digits
 * and `_`, Cyrillic letters transliterated, starting with a letter, of limited length. Two
 * different names never get the same translation from one translator: a later name whose
 * translation is taken gets a numeric suffix. Translating the same name again gives the same result.
 */
class NameTranslatorWithUniquenessControl {
    /**
     * Repeated names return their first translation, so results stay stable for one translator.
     */
    private val translations = HashMap<LongName, String>()
    /**
     * Every result handed out, so no two names share one.
     */
    private val usedTranslations = HashSet<String>()

    /**
     * Translates [name]; [defaultName] is used when nothing of the name is left after translation
     * and as a prefix when the translation does not start with a letter.
     */
    fun translate(name: LongName, defaultName: String): String {
        // The namespace is not translated, so names differing only in namespace share a base and
        // are split by suffixes.
        translations[name]?.let { return it }
        val base = translateRaw(name.namePlain, defaultName)
        var candidate = base
        var suffix = 1
        // The first clash gets "_2": a second name translating to "Tea" becomes "Tea_2", a third
        // "Tea_3". Which name gets the suffix depends on the order of calls.
        while (candidate in usedTranslations) {
            candidate = "${base}_${++suffix}"
        }
        usedTranslations.add(candidate)
        translations[name] = candidate
        return candidate
    }

    private fun translateRaw(name: String, defaultName: String): String {
        val builder = StringBuilder()
        for (char in name) {
            when {
                char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char == '_' -> builder.append(char)
                else -> {
                    // Cyrillic capitals are looked up by their lowercase and keep a capital first
                    // letter, so 'Щ' gives "Sch".
                    val lower = char.lowercaseChar()
                    val latin = CYRILLIC_TO_LATIN[lower]
                    when {
                        // Any other character, such as a space or a non-Cyrillic accented letter,
                        // becomes '_'.
                        latin == null -> builder.append('_')
                        lower != char -> builder.append(latin.replaceFirstChar { it.uppercaseChar() })
                        else -> builder.append(latin)
                    }
                }
            }
        }
        // Underscores at both ends go, including ones from the name itself.
        var result = builder.toString().trim('_')
        if (result.isEmpty()) {
            result = defaultName
        } else if (!result[0].isLetter()) {
            // A name starting with a digit gets the default as a prefix: "1C" with default "T"
            // gives "T_1C".
            result = "${defaultName}_$result"
        }
        // The cut is made before a uniqueness suffix is added, so a suffixed name can be longer
        // than MAX_LENGTH.
        return if (result.length > MAX_LENGTH) result.substring(0, MAX_LENGTH) else result
    }

    private companion object {
        /** Room is left for the suffixes that callers add to make per-scope names. */
        const val MAX_LENGTH = 40

        /**
         * Keys are lowercase only. 'ъ' and 'ь' map to nothing and are dropped.
         */
        val CYRILLIC_TO_LATIN: Map<Char, String> = mapOf(
            'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
            'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
            'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
            'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch", 'ъ' to "",
            'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya"
        )
    }
}
