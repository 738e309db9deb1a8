/*
 * Carries one page of catalog results with subcategories, color and material facets, and product
 * cards.
 */
package ru.landetec.app.data

/**
 * Only correctedQuery may be null; every list field is non-null, though it may be empty.
 */
data class CatalogPayload(
    val title: String,
    val total: Int,
    val page: Int,
    val totalPages: Int,
    val correctedQuery: String?,
    val subcategories: List<SubcategoryDto>,
    val colors: List<FacetOption>,
    val materials: List<FacetOption>,
    val items: List<ProductCardDto>
)
