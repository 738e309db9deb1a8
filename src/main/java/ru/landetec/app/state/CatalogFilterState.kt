/*
 * Holds catalog filter choices; defaults sort by "popular" with no price, kind, colour or material
 * limits.
 */
package ru.landetec.app.state

data class CatalogFilterState(
    val sort: String = "popular",
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val kitsOnly: Boolean = false,
    val singleOnly: Boolean = false,
    val color: String? = null,
    val material: String? = null,
)
