/*
 * Carries one subcategory's id, slug, name and count of products.
 */
package ru.landetec.app.data

data class SubcategoryDto(
    val id: Int,
    val slug: String,
    val name: String,
    val productCount: Int,
)
