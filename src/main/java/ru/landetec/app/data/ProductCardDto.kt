package ru.landetec.app.data

/** Карточка товара */
data class ProductCardDto(
    val id: Int,
    val sku: String,
    val slug: String,
    val title: String,
    val priceRub: Int,
    val oldPriceRub: Int?,
    val discountPct: Int,
    val kitQty: Int,
    val ratingAvg: Float,
    val reviewCount: Int,
    val imageUrl: String,
    val galleryThumbs: List<String>,
    val categoryName: String,
    val supplierLabel: String = "",
    val inCartQty: Int,
    val isFav: Boolean,
    val recSource: String = "",
    val trademark: String = "",
    val badgeLabel: String? = null,
)
