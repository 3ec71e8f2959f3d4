/*
 * Sort key for comment lists, applied by CommentsLoadedListener through Collections.sort.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.models.EventUserComment

// Orders comments newest first.
object CommentCreatedAtComparator: Comparator<EventUserComment> {
    override fun compare(p0: EventUserComment?, p1: EventUserComment?): Int {
        // The operands are swapped so p1 is the left side, which puts the larger createdAt first.
        // A null comment or a null createdAt throws.
        val l = p1!!.createdAt!!
        val r = p0!!.createdAt!!
        return if (l < r) -1 else if (l == r) 0 else 1
    }
}
