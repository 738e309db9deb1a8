package ru.landetec.app.data

/** Слот ленты, вставляемый в позицию [insertAt]. */
data class NativeFeedSlotDto(
    val insertAt: Int = 11,
    val slotId: String = "",
    val kind: String = "internal_promo",
    val badge: String = "Подборка",
    val title: String = "",
    val subtitle: String = "",
    val cta: String = "Открыть",
    val targetScreen: String = "catalog_kits",
    val blockId: String = ""
)
