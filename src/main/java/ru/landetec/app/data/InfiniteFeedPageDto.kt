/*
 * One feed page with its number, hasMore flag and items; nativeSlot defaults to null.
 */
package ru.landetec.app.data

data class InfiniteFeedPageDto(
    val page: Int,
    val hasMore: Boolean,
    val adConfig: AdConfigDto = AdConfigDto(),
    val nativeSlot: NativeFeedSlotDto? = null,
    val items: List<ProductCardDto>,
)
