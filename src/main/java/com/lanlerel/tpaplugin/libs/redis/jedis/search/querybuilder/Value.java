package com.lanlerel.tpaplugin.libs.redis.jedis.search.querybuilder;

public abstract class Value {

    /**
     * @return true if two values of this object can be joined/'combined'
     */
    public boolean isCombinable() {
        // Subclasses that can merge two values override this; the base class never can.
        return false;
    }

    @Override
    public abstract String toString();

}
