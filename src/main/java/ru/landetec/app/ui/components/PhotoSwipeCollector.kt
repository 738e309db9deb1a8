/*
 * Adapts a plain Int callback into a FlowCollector, passing each emitted value straight through.
 */
package ru.landetec.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class PhotoSwipeCollector(
    private val onPhotoSwiped: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onPhotoSwiped(value)
    }
}
