package ru.landetec.app.data

/** Рекламные настройки ленты; значения по умолчанию — те же, что у parseAdConfig. */
data class AdConfigDto(
    val rsyaEnabled: Boolean = false,
    val androidNativeUnitId: String = "",
    val firstSlotAfter: Int = 12,
    val slotInterval: Int = 16,
    val suppressIfCartNonEmpty: Boolean = true,
    val maxAdsPerSession: Int = 6,
)
