/*
 * Holds a list of appliance statuses as one value, with equality and hashing based only on that
 * list, so two holders of equal lists compare equal. A null list equals only another null list and
 * hashes to 0.
 */
package com.amazon.dmt;

import java.util.List;

class Snowballs {

    private List<SnowballStatus> snowballs;

    Snowballs() {
    }

    /**
     * Keeps the given list reference as it is.
     */
    Snowballs(List<SnowballStatus> snowballs) {
        this.snowballs = snowballs;
    }

    public List<SnowballStatus> getSnowballs() {
        return snowballs;
    }

    public void setSnowballs(List<SnowballStatus> snowballs) {
        this.snowballs = snowballs;
    }

    /**
     * Any other object that is a Snowballs instance, including a subclass, is compared by its list
     * alone.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof Snowballs)) return false;

        final Snowballs other = (Snowballs) object;
        return getSnowballs() != null
                ? getSnowballs().equals(other.getSnowballs())
                : other.getSnowballs() == null;
    }

    @Override
    public int hashCode() {
        return getSnowballs() != null
                ? getSnowballs().hashCode()
                : 0;
    }

    @Override
    public String toString() {
        return "Snowballs{" +
                "snowballs=" + snowballs +
                '}';
    }
}
