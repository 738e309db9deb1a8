/*
 * A department with its product count; subcategories default to empty.
 */
package ru.landetec.app.data

data class DepartmentDto(
    val id: Int,
    val slug: String,
    val name: String,
    val productCount: Int,
    val subcategories: List<SubcategoryDto> = emptyList(),
)
