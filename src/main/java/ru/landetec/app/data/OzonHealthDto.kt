/*
 * Immutable record; seller and appVersion fall back to new no-argument instances when the caller
 * omits them.
 */
package ru.landetec.app.data

data class OzonHealthDto(
    val configured: Boolean,
    val env: String,
    val tokenOk: Boolean,
    val clientName: String,
    val seller: SellerInfoDto = SellerInfoDto(),
    val appVersion: AppVersionPolicyDto = AppVersionPolicyDto(),
)
