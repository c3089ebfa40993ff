/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.example.ui.screens

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])
}
