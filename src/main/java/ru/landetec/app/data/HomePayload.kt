/*
 * Home data in one object: session, cart and favourite counts, banner text, configuration objects
 * and product card lists. Seller, appVersion, adConfig and stories take defaults when omitted; all
 * other fields are required.
 */
package ru.landetec.app.data

data class HomePayload(
    val sessionId: String,
    val cartCount: Int,
    val favCount: Int,
    val deliveryBanner: String,
    val ozonDeliveryEnv: String,
    val recMode: String,
    val seller: SellerInfoDto = SellerInfoDto(),
    val appVersion: AppVersionPolicyDto = AppVersionPolicyDto(),
    val adConfig: AdConfigDto = AdConfigDto(),
    val stories: List<StoryDto> = emptyList(),
    val departments: List<DepartmentDto>,
    val promos: List<PromoDto>,
    val personalFeed: List<ProductCardDto>,
    val kits: List<ProductCardDto>,
    val hits: List<ProductCardDto>,
)
