/*
 * Groups the query, a nullable corrected string, and category and product suggestion lists.
 */
package ru.landetec.app.data

data class SearchSuggestPayload(
    val query: String,
    val corrected: String?,
    val categories: List<SearchSuggestCategory>,
    val products: List<SearchSuggestProduct>,
)
