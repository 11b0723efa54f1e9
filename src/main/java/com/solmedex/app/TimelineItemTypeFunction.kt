package com.solmedex.app

internal class TimelineItemTypeFunction(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    // Timeline items share no content type.
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check: an out-of-range index still throws.
        items[index]
        return null
    }
}
