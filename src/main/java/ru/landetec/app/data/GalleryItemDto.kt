/*
 * Holds three string fields per gallery entry: thumb, card and zoom.
 */
package ru.landetec.app.data

data class GalleryItemDto(
    val thumb: String,
    val card: String,
    val zoom: String,
)
