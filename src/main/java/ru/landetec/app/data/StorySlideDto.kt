/*
 * Holds one slide's product data: ids, ruble prices with an optional old price, discount, kit
 * quantity, image and category.
 */
package ru.landetec.app.data

data class StorySlideDto(
    val id: Int,
    val sku: String,
    val slug: String,
    val title: String,
    val priceRub: Int,
    val oldPriceRub: Int?,
    val discountPct: Int,
    val kitQty: Int,
    val imageUrl: String,
    val categoryName: String,
)
