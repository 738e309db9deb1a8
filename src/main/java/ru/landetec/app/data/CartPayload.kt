/*
 * Holds a cart snapshot: item count, ruble amounts, promo code outcome, applied rules, payment
 * methods and line items.
 */
package ru.landetec.app.data

/**
 * Each money field is whole rubles as Int; nothing here derives totalRub from the other amounts.
 */
data class CartPayload(
    val totalItems: Int,
    val subtotalRub: Int,
    val discountRub: Int,
    val deliveryRub: Int,
    val totalRub: Int,
    val promoCode: String,
    val promoValid: Boolean,
    val promoMessage: String,
    val appliedRules: List<String>,
    val paymentMethods: List<PaymentMethodDto>,
    val items: List<CartItemDto>
)
