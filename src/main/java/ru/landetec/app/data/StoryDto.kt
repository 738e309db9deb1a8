/*
 * Describes a story by its text, accentHex, target and cover URLs, and its ordered slide list.
 */
package ru.landetec.app.data

data class StoryDto(
    val id: String,
    val title: String,
    val subtitle: String,
    val accentHex: String,
    val badge: String,
    val targetUrl: String,
    val coverUrl: String,
    val slides: List<StorySlideDto>,
)
