package ru.landetec.app.data

// =============================================
// Promo
// =============================================

data class PromoDto(
    val code: String,
    val title: String,
)
