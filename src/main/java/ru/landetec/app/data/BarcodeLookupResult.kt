package ru.landetec.app.data

/** Результат поиска по штрихкоду. */
data class BarcodeLookupResult(
    val query: String,
    val found: Boolean,
    val items: List<ProductCardDto>,
)
