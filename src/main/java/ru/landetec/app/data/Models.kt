/*
 * Formats Int amounts as ru-RU grouped digits followed by the ruble sign.
 */
package ru.landetec.app.data

import java.text.NumberFormat
import java.util.Locale

private val ruFormat = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))

fun formatRub(amount: Int): String {
    // Any comma group separator is turned into a non-breaking space.
    val digits = ruFormat.format(amount).replace(',', '\u00A0')
    return "$digits\u00A0\u20BD"
}
