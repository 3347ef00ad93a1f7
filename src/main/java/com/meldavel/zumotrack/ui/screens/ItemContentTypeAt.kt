package com.meldavel.zumotrack.ui.screens

import com.meldavel.zumotrack.data.entity.Trip

/** Maps an item index to the content type of the trip at that index. */
class ItemContentTypeAt(
    private val contentType: (Trip) -> Any?,
    private val items: List<Trip>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so the item count must match items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
