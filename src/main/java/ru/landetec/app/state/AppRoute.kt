package ru.landetec.app.state

import ru.landetec.app.data.CheckoutResultDto

/**
 * Sealed, so an exhaustive when must handle every route; adding one breaks such whens until they
 * cover it.
 */
sealed interface AppRoute {
    data object Root : AppRoute

    /**
     * Лента карточек каталога.
     *
     * @param title        заголовок экрана
     * @param categorySlug фильтр по категории (null — без фильтра)
     * @param query        текстовый поиск (пусто — без фильтра)
     * @param sort         режим сортировки, по умолчанию "popular"
     * @param kitsOnly     только наборы
     */
    data class CatalogFeed(
        val title: String,
        val categorySlug: String? = null,
        val query: String = "",
        val sort: String = "popular",
        val kitsOnly: Boolean = false,
    ) : AppRoute

    /** Лента карточек с жестами. */
    data object SwipeDiscovery : AppRoute

    /** Экран поиска. */
    data object Search : AppRoute

    /**
     * Data equality: the same slug with a different recSource is a distinct route.
     */
    data class ProductDetail(
        val slug: String,
        /** Источник рекомендации (null — не задан). */
        val recSource: String? = null,
    ) : AppRoute

    /** Экран «Оформление». */
    data object Checkout : AppRoute

    /** Экран «Заказ принят». */
    data class OrderSuccess(val result: CheckoutResultDto) : AppRoute
}
