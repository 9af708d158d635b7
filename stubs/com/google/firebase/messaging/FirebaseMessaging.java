/*
 * Stand-in do Firebase Cloud Messaging, cujo SDK não é servido aqui: só os membros que a app
 * chama. Não fala com nenhum servidor; regista cada subscrição no log, com a etiqueta
 * "FirebaseMessaging", para que uma execução a mostre.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "Subscrito o tópico " + topic);
    }
}
