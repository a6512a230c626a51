/*
 * Supplies "|" as the join string for a disjunct union node.
 */
package com.lanlerel.tpaplugin.libs.redis.jedis.search.querybuilder;

public class DisjunctUnionNode extends DisjunctNode {

    @Override
    protected String getJoinString() {
        return "|";
    }
}
