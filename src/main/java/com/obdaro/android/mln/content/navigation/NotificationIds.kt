package com.obdaro.android.mln.content.navigation

enum class NotificationIds {
    MLN_URI_INTENTS_TASK_STACK,
    MLN_PUSH_NOTIFICATION,
    MLN_DELETE_NOTIFICATION,
    AUDIO_NOTIFICATION;

    // The ordinal occupies the high bits, the low ID_BITS bits carry the caller's id
    fun getId(id: Int = 0): Int {
        return (ordinal shl ID_BITS) + (ID_MASK and id)
    }

    companion object {
        private const val ID_BITS = 20
        private const val ID_MASK = (1 shl ID_BITS) - 1
    }
}
