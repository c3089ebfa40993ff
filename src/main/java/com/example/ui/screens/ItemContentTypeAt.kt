/*
 * Turns a per-item content-type lambda into a lookup by index into items.
 */
package com.example.ui.screens

class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
