// Stand-in part of the outside DMF framework's SQL executor (can't be had here): turns :name parameters into JDBC ones.
package com._1c.dmf.sqlframework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQL text whose {@code :name} parameters are replaced by {@code ?}, with the names in order of appearance. Quoted
 * strings and identifiers, comments and {@code ::} casts are left alone.
 */
final class NamedParameters {
    final String jdbcText;
    final List<String> names;

    private NamedParameters(String jdbcText, List<String> names) {
        this.jdbcText = jdbcText;
        this.names = names;
    }

    static NamedParameters parse(String text) {
        StringBuilder out = new StringBuilder(text.length());
        List<String> names = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = text.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(text, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(text, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(text, i, end);
                i = end;
            } else if (c == ':' && i + 1 < n && text.charAt(i + 1) == ':') {
                out.append("::");
                i += 2;
            } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(text.charAt(i + 1))) {
                int end = i + 2;
                while (end < n && Character.isJavaIdentifierPart(text.charAt(end))) {
                    end++;
                }
                names.add(text.substring(i + 1, end));
                out.append('?');
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return new NamedParameters(out.toString(), Collections.unmodifiableList(names));
    }
}
