package com.example.ui.screens

// Default for an item lambda that is not given: yields null for every item.
object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Yields null whatever the item, so no item gets its own key.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
