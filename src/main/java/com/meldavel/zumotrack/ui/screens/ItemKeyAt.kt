package com.meldavel.zumotrack.ui.screens

import com.meldavel.zumotrack.data.entity.Trip

/** Maps an item index to the key of the trip at that index. */
class ItemKeyAt(
    private val key: (Trip) -> Any?,
    private val items: List<Trip>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so the item count must match items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
