/*
 * Sorts app entries by label case-insensitively, using the same rule as AppLabelComparator.
 */
package com.valronia

import java.util.Comparator
import java.util.Locale

/** Sorts app entries by their lower-cased label. */
    class AppLabelSortComparator : Comparator<MainActivity.AppEntry> {
        /**
         * Labels that differ only in case compare as 0.
         */
        override fun compare(a: MainActivity.AppEntry, b: MainActivity.AppEntry): Int =
            compareValues(
                a.label.lowercase(Locale.ROOT),
                b.label.lowercase(Locale.ROOT)
            )
    }
