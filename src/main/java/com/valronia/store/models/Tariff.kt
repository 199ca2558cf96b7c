/*
 * One tariff: length in days, a Double price with its currency, a label and a saving percent.
 */
package com.valronia.store.models

data class Tariff(
    val days: Int,
    val price: Double,
    val currency: String,
    val label: String,
    val savePercent: Int
)
