package org.calrolor.csd

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioTest {

    @Test
    fun somDaPaginaSeguraOServicoComOTituloAtePararOuFecharAApp() {
        val controller = Site.arrancar()
        val activity = controller.get()
        val app = shadowOf(activity.application)
        val ponte = activity.sombra.getJavascriptInterface("CSDAudio") as AudioBridge

        ponte.onPlay("Culto de domingo")
        val pedido = app.nextStartedService
        assertEquals(AudioService::class.java.name, pedido.component!!.className)
        val servico = Robolectric.buildService(AudioService::class.java, pedido).create().startCommand(0, 1).get()
        val notificacao = shadowOf(servico).lastForegroundNotification
        assertEquals("Culto de domingo", notificacao.extras.getString(Notification.EXTRA_TITLE))
        controller.pause()
        assertFalse(activity.sombra.wasOnPauseCalled())

        ponte.onPause()
        assertEquals(AudioService::class.java.name, app.nextStoppedService.component!!.className)

        ponte.onPlay("Directo")
        app.nextStartedService
        controller.destroy()
        assertEquals(AudioService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
