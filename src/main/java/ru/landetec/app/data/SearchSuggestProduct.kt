/*
 * Describes one suggested product, with its price as a whole-number priceRub value.
 */
package ru.landetec.app.data

data class SearchSuggestProduct(
    val id: Int,
    val slug: String,
    val title: String,
    val priceRub: Int,
    val thumb: String,
    val category: String,
)
