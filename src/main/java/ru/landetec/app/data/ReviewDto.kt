/*
 * Holds one review: author, integer rating, and separate pros, cons and comment text.
 */
package ru.landetec.app.data

data class ReviewDto(
    val id: Int,
    val author: String,
    val rating: Int,
    val pros: String,
    val cons: String,
    val comment: String,
)
