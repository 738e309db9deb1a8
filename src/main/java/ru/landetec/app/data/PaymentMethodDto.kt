/*
 * Immutable payment method record; all four fields are required and none has a default.
 */
package ru.landetec.app.data

data class PaymentMethodDto(
    val id: String,
    val label: String,
    val badge: String,
    val enabled: Boolean,
)
