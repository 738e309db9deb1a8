package ru.landetec.app.data

// =============================================
// PVZ pickup point
// =============================================

data class PvzPointDto(
    val pvzId: String,
    val city: String,
    val address: String,
    val schedule: String,
    val costRub: Int,
    val daysMin: Int,
    val daysMax: Int,
    val source: String,
)
