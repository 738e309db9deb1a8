package ru.landetec.app.data

/** Значение фасета и число товаров с ним. */
data class FacetOption(
    val value: String,
    val count: Int,
)
