/*
 * Supplies "|" as the join string for union query nodes.
 */
package com.lanlerel.tpaplugin.libs.redis.jedis.search.querybuilder;

public class UnionNode extends QueryNode {

    @Override
    protected String getJoinString() {
        return "|";
    }
}
