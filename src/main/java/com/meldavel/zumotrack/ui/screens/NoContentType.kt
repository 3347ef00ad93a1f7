package com.meldavel.zumotrack.ui.screens

/** Default content type for list items: `null` for every item. */
object NoContentType : (Any) -> Any? {
    /**
     * Returning null for every item gives all items one content type.
     */
    override fun invoke(item: Any): Any? = null
}
