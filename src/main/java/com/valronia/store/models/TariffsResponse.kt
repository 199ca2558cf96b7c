/*
 * Tariff list, plus the trial length in days and a flag saying whether trials are enabled.
 */
package com.valronia.store.models

data class TariffsResponse(
    val tariffs: List<Tariff>,
    val trialDays: Int,
    val trialEnabled: Boolean
)
