package org.calrolor.csd

import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LiveTest {

    @Test
    fun aoVivoPoeOBadgeEOPulsoEARespostaSeguinteTiraOs() {
        // Sem isto o Robolectric salta o relógio a cada imagem e o pulso acaba de uma vez; assim o
        // relógio só anda quando o teste o manda.
        ShadowChoreographer.setPaused(true)
        val activity = Site.arrancar(api = mapOf("/api/live" to (200 to """{"is_live":true}"""))).get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        val item = nav.findViewById<View>(R.id.nav_live)
        val icone = item.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)
        Site.esperar { nav.getBadge(R.id.nav_live)?.isVisible == true }
        repeat(10) { Site.passar(25) }
        assertTrue(item.scaleX > 1f)
        assertEquals(0xFFE11D48.toInt(), ImageViewCompat.getImageTintList(icone)!!.defaultColor)

        Site.respostas["/api/live"] = 200 to """{"is_live":false}"""
        Site.passar(30_000)
        Site.esperar { nav.getBadge(R.id.nav_live)?.isVisible == false }
        assertEquals(1f, item.scaleX)
        assertEquals(0xFF6B7280.toInt(), ImageViewCompat.getImageTintList(icone)!!.defaultColor)
    }
}
