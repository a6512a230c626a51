/*
 * Query nodes render to text, choosing parentheses by a Parenthesize mode.
 */
package com.lanlerel.tpaplugin.libs.redis.jedis.search.querybuilder;

public interface Node {

    enum Parenthesize {
        ALWAYS, NEVER, DEFAULT
    }

    String toString(Parenthesize parentheses);

    @Override
    String toString();
}
