/*
 * Fetches the cart for a promo code and writes it, per-product quantities and item count into
 * shared state; silent calls skip the loading flag and the error snackbar.
 */
package ru.landetec.app.state

import kotlinx.coroutines.flow.update

internal suspend fun BuddyStore.loadCartBody(silent: Boolean, promo: String) {
    if (!silent) _state.update {
        it.copy(
            cartLoading = true,
        )
    }
    runCatching { repo.fetchCart(promo) }
        .onSuccess { cart ->
            val qtyMap = cart.items.associate { it.productId to it.qty }
            // A blank promo argument fills the input with the promo code the fetched cart carries.
            _state.update {
                it.copy(
                    cart = cart,
                    cartQtyMap = qtyMap,
                    cartCount = cart.totalItems,
                    promoInput = promo.ifBlank { cart.promoCode },
                    cartLoading = false,
                )
            }
        }
        .onFailure { e ->
            _state.update { it.copy(cartLoading = false) }
            if (!silent) _snackbars.tryEmit(e.message ?: "Ошибка загрузки корзины")
        }
}
