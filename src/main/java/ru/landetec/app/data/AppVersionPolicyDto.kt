/*
 * Carries app version policy fields, each with a default value.
 */
package ru.landetec.app.data

data class AppVersionPolicyDto(
    val minSupportedCode: Int = 1,
    val latestCode: Int = 1,
    val latestName: String = "1.0.0",
    val updateUrl: String = "https://www.rustore.ru/catalog/app/ru.landetec.app",
    val changelog: String = "",
)
