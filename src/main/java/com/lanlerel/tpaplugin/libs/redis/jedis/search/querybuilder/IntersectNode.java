/*
 * Supplies a single space as the join string for intersection nodes.
 */
package com.lanlerel.tpaplugin.libs.redis.jedis.search.querybuilder;

public class IntersectNode extends QueryNode {

    @Override
    protected String getJoinString() {
        return " ";
    }
}
