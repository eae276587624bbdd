/*
 * Keeps a synchronized list of tags for shown dialogs and refuses a new one while a strictly
 * higher level is present. Equal or lower levels stack: with an ALERT_PRIORITY dialog showing,
 * another alert or an UPDATE_PRIORITY one is accepted, a CLIP_PRIORITY one is refused.
 */
package com.brasaza.gaia.core.manager

/**
 * Keeps the tags of the dialogs on screen, so a dialog is not shown over one of higher priority.
 */
object DialogManger {

    enum class Priority(val level: Int) {
        CLIP_PRIORITY(1),
        ALERT_PRIORITY(2),
        UPDATE_PRIORITY(3)
    }

    data class DialogTag(val priority: Priority, val tag: String)

    private val showingTags = mutableListOf<DialogTag>()

    /**
     * Returns false, and keeps nothing, while a dialog of higher priority is showing. Otherwise the
     * tag is kept until removeTag and true is returned.
     */
    @Synchronized
    fun pushTag(tag: DialogTag): Boolean {
        if (showingTags.any { it.priority.level > tag.priority.level }) return false
        showingTags.add(tag)
        return true
    }

    @Synchronized
    fun removeTag(tag: DialogTag?) {
        tag ?: return
        showingTags.remove(tag)
    }
}
