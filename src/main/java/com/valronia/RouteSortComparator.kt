package com.valronia

/**
 * Orders route pairs by their first (Long) component.
 */
internal class RouteSortComparator<T> : Comparator<Pair<Long, T>> {
    /**
     * Ascending by the first component; pairs with equal first components compare as 0, whatever
     * their second.
     */
    override fun compare(left: Pair<Long, T>, right: Pair<Long, T>): Int =
        compareValues(left.first, right.first)
}
