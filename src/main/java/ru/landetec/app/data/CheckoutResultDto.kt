/*
 * Holds a finished checkout's order number, status, total and delivery details.
 */
package ru.landetec.app.data

/**
 * Status stays a plain string.
 */
data class CheckoutResultDto(
    val orderNumber: String,
    val status: String,
    val totalRub: Int,
    val deliveryCity: String,
    val pvzAddress: String,
    val ozonDeliveryEnv: String
)
