/*
 * Immutable order summary; as a data class it gets value equality, copy and componentN functions.
 */
package ru.landetec.app.data

data class OrderSummaryDto(
    val orderNumber: String,
    val status: String,
    val totalRub: Int,
    val deliveryCity: String,
    val pvzAddress: String,
    val itemsCount: Int,
    val createdAt: String,
)
