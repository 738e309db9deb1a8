/*
 * Pairs a category slug and name with an integer count.
 */
package ru.landetec.app.data

data class SearchSuggestCategory(
    val slug: String,
    val name: String,
    val count: Int,
)
