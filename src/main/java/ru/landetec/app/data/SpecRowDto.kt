package ru.landetec.app.data

/** Строка характеристик товара: название и значение. */
data class SpecRowDto(
    val name: String,
    val value: String,
)
