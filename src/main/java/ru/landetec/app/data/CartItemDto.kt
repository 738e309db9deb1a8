/*
 * Holds one cart line as plain values, with prices in whole rubles and a nullable old price.
 */
package ru.landetec.app.data

data class CartItemDto(
    val productId: Int,
    val slug: String,
    val sku: String,
    val title: String,
    val priceRub: Int,
    val oldPriceRub: Int?,
    val kitQty: Int,
    val qty: Int,
    val lineTotalRub: Int,
    val thumb: String,
)
