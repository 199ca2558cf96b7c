/*
 * Orders app entries by label without regard to case.
 */
package com.valronia

import java.util.Comparator
import java.util.Locale

/** Sorts app entries by their lower-cased label. */
    class AppLabelComparator : Comparator<MainActivity.AppEntry> {
        /**
         * Root-locale lower-casing keeps the order independent of the device language.
         */
        override fun compare(a: MainActivity.AppEntry, b: MainActivity.AppEntry): Int =
            compareValues(
                a.label.lowercase(Locale.ROOT),
                b.label.lowercase(Locale.ROOT)
            )
    }
