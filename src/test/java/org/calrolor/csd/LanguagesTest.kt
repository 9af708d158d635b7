package org.calrolor.csd

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {

    private val locales = """{"data":[
        {"code":"pt","label":"Português","flag":"PT","nav":{"home":"Casa","sermons":"Sermões","live":"Directo","gallery":"Fotos"}},
        {"code":"en","label":"English","flag":"EN","nav":{"home":"Home","sermons":"Sermons","live":"Live","gallery":"Gallery"}}]}"""

    private fun MainActivity.titulo(id: Int) = itemDoMenu(id).title.toString()

    /** Toca em "Mais" e devolve o diálogo que abre. */
    private fun MainActivity.mais(): AlertDialog {
        tocar(R.id.nav_more)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.opcoes() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    private fun AlertDialog.escolher(i: Int) = listView.performItemClick(null, i, i.toLong())

    @Test
    fun osLocaisDaApiRenomeiamOMenuEEscolherUmaLinguaGuardaERecarregaASeccao() {
        val activity = Site.arrancar(api = mapOf("/api/locales" to (200 to locales))).get()
        Site.esperar { activity.titulo(R.id.nav_home) == "Casa" }
        assertEquals("Sermões", activity.titulo(R.id.nav_sermons))
        activity.tocar(R.id.nav_sermons)

        val dialogo = activity.mais()
        assertEquals(listOf("PT  Português", "EN  English", "Abrir o site"), dialogo.opcoes())
        dialogo.escolher(1)
        val prefs = activity.getSharedPreferences("csd", Context.MODE_PRIVATE)
        assertEquals("en", prefs.getString("lang", null))
        assertEquals("Sermons", activity.titulo(R.id.nav_sermons))
        assertEquals("https://calrolor.org/en/pregacoes", activity.sombra.lastLoadedUrl)

        activity.mais().escolher(0)
        assertEquals("", prefs.getString("lang", null))
        assertEquals("https://calrolor.org/pregacoes", activity.sombra.lastLoadedUrl)

        activity.mais().escolher(2)
        val fora = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fora.action)
        assertEquals(Uri.parse("https://calrolor.org/"), fora.data)
    }

    @Test
    fun falhaDaApiDeixaOsRotulosPorOmissao() {
        val activity = Site.arrancar(api = mapOf("/api/locales" to (500 to "erro"))).get()
        Site.esperar { "/api/locales" in Site.pedidos }
        Thread.sleep(200)
        Site.passar(0)
        assertEquals("Início", activity.titulo(R.id.nav_home))
        assertEquals(listOf("Abrir o site"), activity.mais().opcoes())
    }
}
