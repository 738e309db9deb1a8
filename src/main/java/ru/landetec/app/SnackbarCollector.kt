/*
 * Adapts a String flow to snackbars: because showSnackbar suspends until the snackbar is
 * dismissed, collected messages appear one at a time in order.
 */
package ru.landetec.app

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in a snackbar. */
internal class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
