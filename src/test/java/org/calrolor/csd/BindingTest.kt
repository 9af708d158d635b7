package org.calrolor.csd

import android.view.ViewGroup
import org.calrolor.csd.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingTest {

    @Test
    fun bindDaAsVistasDaActividadeEAVistaEmFaltaDaNullPointerComOId() {
        val activity = Site.arrancar().get()
        val raiz = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val binding = ActivityMainBinding.bind(raiz)
        assertSame(activity.web, binding.webview)
        assertSame(raiz, binding.root)

        val nova = ActivityMainBinding.inflate(activity.layoutInflater)
        (nova.retry.parent as ViewGroup).removeView(nova.retry)
        val erro = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(nova.root) }
        assertEquals("Missing required view with ID: org.calrolor.csd:id/retry", erro.message)
    }
}
