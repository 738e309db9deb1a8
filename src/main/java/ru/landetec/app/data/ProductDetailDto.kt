package ru.landetec.app.data

// =============================================
// Product detail
// =============================================

data class ProductDetailDto(
    val id: Int,
    val sku: String,
    val slug: String,
    val title: String,
    val priceRub: Int,
    val oldPriceRub: Int?,
    val discountPct: Int,
    val kitQty: Int,
    val stockQty: Int,
    val weightG: Int?,
    val trademark: String,
    val description: String,
    val sellerBadge: String,

    val categoryName: String,
    val categorySlug: String,

    val ratingAvg: Float,
    val reviewCount: Int,
    val inCartQty: Int,
    val isFav: Boolean,
    val gallery: List<GalleryItemDto>,
    val attributes: List<SpecRowDto>,
    val reviews: List<ReviewDto>,
    val similar: List<ProductCardDto>,
    val complementary: List<ProductCardDto>,
)
