package org.calrolor.csd

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun subscricoes() = ShadowLog.getLogsForTag("FirebaseMessaging").count { it.msg.endsWith(" all") }

    @Test
    fun pedePermissaoESubscreve1_2sDepoisDoArranqueEDeNovoAoVoltarComRede() {
        val controller = Site.arrancar(rede = false)
        val activity = controller.get()
        Site.passar(1_100)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(0, subscricoes())
        Site.passar(100)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(1, subscricoes())

        Site.rede(true)
        controller.pause().resume()
        assertEquals(2, subscricoes())
    }
}
