/*
 * Holds seller name, inn, ogrnip, address, phone and email, all as strings.
 */
package ru.landetec.app.data

/**
 * Every field has a default, so SellerInfoDto() builds without arguments.
 */
data class SellerInfoDto(
    val name: String = "Индивидуальный предприниматель Иванов Иван Иванович",
    val inn: String = "000000000000",
    val ogrnip: String = "000000000000000",
    val address: String = "000000, Примерный край, г. Примерск",
    val phone: String = "+7 (000) 000-00-00",
    val email: String = "seller@mail.example",
)
