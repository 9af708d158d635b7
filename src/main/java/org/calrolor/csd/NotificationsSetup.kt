package org.calrolor.csd

import com.google.firebase.messaging.FirebaseMessaging

/** Notificações push: o aparelho subscreve o tópico que o site usa para avisar todos. */
object NotificationsSetup {
    private const val TOPICO = "all"

    fun subscribeToDefaultTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPICO)
    }
}
