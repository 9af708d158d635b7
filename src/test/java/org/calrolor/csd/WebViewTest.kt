package org.calrolor.csd

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Os trabalhos que correm pelos clientes da WebView, pelo DownloadListener e pelos intents. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun MainActivity.visivel(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.marcado(id: Int) = itemDoMenu(id).isChecked

    @Test
    fun linksProfundosDoSiteAbremAPaginaEMarcamASeccao() {
        var activity = Site.arrancar(Intent(Intent.ACTION_VIEW, Uri.parse("https://calrolor.org/pregacoes/42"))).get()
        assertEquals("https://calrolor.org/pregacoes/42", activity.sombra.lastLoadedUrl)
        assertTrue(activity.marcado(R.id.nav_sermons))

        val controller = Site.arrancar(Intent().putExtra("link", "https://www.calrolor.org/galeria"))
        activity = controller.get()
        assertEquals("https://www.calrolor.org/galeria", activity.sombra.lastLoadedUrl)
        assertTrue(activity.marcado(R.id.nav_gallery))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://calrolor.org/en/live")))
        assertEquals("https://calrolor.org/en/live", activity.sombra.lastLoadedUrl)
        assertTrue(activity.marcado(R.id.nav_live))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://calrolor.org.exemplo.com/galeria")))
        controller.newIntent(Intent().putExtra("link", "javascript:alert(1)"))
        assertEquals("https://calrolor.org/en/live", activity.sombra.lastLoadedUrl)
        assertTrue(activity.marcado(R.id.nav_live))
    }

    @Test
    fun oMenuCarregaCadaSeccaoNaMesmaWebViewEMaisAbreODialogo() {
        val activity = Site.arrancar().get()
        activity.web.loadUrl("https://calrolor.org/outra")
        activity.tocar(R.id.nav_home)
        assertEquals("https://calrolor.org/outra", activity.sombra.lastLoadedUrl)
        for ((id, caminho) in listOf(R.id.nav_sermons to "pregacoes", R.id.nav_live to "ao-vivo",
                R.id.nav_gallery to "galeria", R.id.nav_home to "inicio-app")) {
            activity.tocar(id)
            assertEquals("https://calrolor.org/$caminho", activity.sombra.lastLoadedUrl)
            assertTrue(activity.marcado(id))
        }
        activity.tocar(R.id.nav_more)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.marcado(R.id.nav_home))
    }

    @Test
    fun oSiteFicaNaWebViewEOutrosSitiosEEsquemasAbremFora() {
        val activity = Site.arrancar().get()
        val cliente = activity.sombra.webViewClient
        assertFalse(cliente.shouldOverrideUrlLoading(activity.web, pedido("https://calrolor.org/pregacoes")))
        assertFalse(cliente.shouldOverrideUrlLoading(activity.web, pedido("https://media.calrolor.org/a.mp3")))
        for (url in listOf("https://youtube.com/watch?v=1", "mailto:geral@calrolor.org")) {
            assertTrue(cliente.shouldOverrideUrlLoading(activity.web, pedido(url)))
            val fora = shadowOf(activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, fora.action)
            assertEquals(Uri.parse(url), fora.data)
        }
    }

    @Test
    fun semRedeAoArrancarMostraOfflineEAoVoltarComRedeTentaDeNovo() {
        val controller = Site.arrancar(rede = false)
        val activity = controller.get()
        assertTrue(activity.visivel(R.id.offline))
        assertFalse(activity.visivel(R.id.webview))

        Site.rede(true)
        controller.pause().resume()
        assertFalse(activity.visivel(R.id.offline))
        assertEquals("https://calrolor.org/inicio-app", activity.sombra.lastLoadedUrl)
    }

    @Test
    fun errosDaPaginaPrincipalTentamUmaVezOuMostramOfflineEORetryRecarregaAPaginaQueFalhou() {
        val activity = Site.arrancar().get()
        val cliente = activity.sombra.webViewClient
        val erro = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "sem ligação"
        }
        fun http(codigo: Int) = WebResourceResponse("text/html", "utf-8", codigo, "erro", emptyMap(), null)

        repeat(2) { cliente.onReceivedError(activity.web, pedido("https://calrolor.org/a.js", principal = false), erro) }
        assertFalse(activity.visivel(R.id.offline))
        val pregacoes = "https://calrolor.org/pregacoes"
        cliente.onReceivedError(activity.web, pedido(pregacoes), erro)
        Site.passar(899)
        assertEquals("https://calrolor.org/inicio-app", activity.sombra.lastLoadedUrl)
        Site.passar(1)
        assertEquals(pregacoes, activity.sombra.lastLoadedUrl)
        cliente.onReceivedError(activity.web, pedido(pregacoes), erro)
        assertTrue(activity.visivel(R.id.offline))
        activity.tocar(R.id.retry)
        assertFalse(activity.visivel(R.id.offline))
        assertEquals(pregacoes, activity.sombra.lastLoadedUrl)

        val galeria = "https://calrolor.org/galeria"
        cliente.onReceivedHttpError(activity.web, pedido(galeria), http(503))
        Site.passar(1_199)
        assertEquals(pregacoes, activity.sombra.lastLoadedUrl)
        Site.passar(1)
        assertEquals(galeria, activity.sombra.lastLoadedUrl)
        assertFalse(activity.visivel(R.id.offline))
        cliente.onReceivedHttpError(activity.web, pedido(galeria), http(404))
        assertTrue(activity.visivel(R.id.offline))

        activity.tocar(R.id.retry)
        cliente.onReceivedSslError(activity.web, object : SslErrorHandler() {},
            SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, galeria))
        assertTrue(activity.visivel(R.id.offline))
    }

    @Test
    fun puxarParaBaixoRecarrega() {
        val activity = Site.arrancar().get()
        // O gesto só chama o ouvinte no fim de uma animação que o Robolectric não desenha: chama-se
        // o ouvinte que a app registou no SwipeRefreshLayout.
        val ouvinte = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.findViewById(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener
        ouvinte.onRefresh()
        assertEquals(1, activity.sombra.reloadInvocations)
    }

    @Test
    fun videoEmEcraInteiroEnchePoeEmPaisagemERepoeTudoAoSair() {
        val activity = Site.arrancar().get()
        val video = View(activity)
        var escondido = false
        activity.sombra.webChromeClient.onShowCustomView(video) { escondido = true }
        assertSame(video, activity.findViewById<FrameLayout>(R.id.fullscreen).getChildAt(0))
        assertTrue(activity.visivel(R.id.fullscreen))
        assertFalse(activity.visivel(R.id.content))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        activity.sombra.webChromeClient.onHideCustomView()
        assertTrue(escondido)
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fullscreen).childCount)
        assertTrue(activity.visivel(R.id.content))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun voltarSaiDoEcraInteiroDepoisRecuaNoHistoricoEDepoisFecha() {
        val activity = Site.arrancar().get()
        activity.sombra.pushEntryToHistory("https://calrolor.org/inicio-app")
        activity.sombra.pushEntryToHistory("https://calrolor.org/pregacoes")
        activity.sombra.webChromeClient.onShowCustomView(View(activity)) {}
        activity.onBackPressed()
        assertFalse(activity.visivel(R.id.fullscreen))
        assertEquals("https://calrolor.org/pregacoes", activity.web.url)
        activity.onBackPressed()
        assertEquals("https://calrolor.org/inicio-app", activity.web.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun transferenciasVaoParaODownloadManagerComAvisoOuFalham() {
        val activity = Site.arrancar().get()
        CookieManager.getInstance().setCookie("https://calrolor.org", "sessao=1")
        val ouvinte = activity.sombra.downloadListener
        ouvinte.onDownloadStart("https://calrolor.org/estudos/licao.pdf", "UA-teste",
            "attachment; filename=licao.pdf", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val pedido = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("https://calrolor.org/estudos/licao.pdf"), pedido.uri)
        val cabecalhos = pedido.requestHeaders.associate { it.first to it.second }
        assertEquals("UA-teste", cabecalhos["User-Agent"])
        assertEquals("sessao=1", cabecalhos["Cookie"])
        assertEquals("licao.pdf", pedido.destination.lastPathSegment)
        assertTrue(pedido.destination.path!!.contains(Environment.DIRECTORY_DOWNLOADS))
        assertEquals("Transferência iniciada: licao.pdf", ShadowToast.getTextOfLatestToast())

        ouvinte.onDownloadStart("ftp://calrolor.org/licao.pdf", "UA-teste", null, "application/pdf", 10)
        assertEquals(1, dm.requestCount)
        assertEquals("Não foi possível transferir o ficheiro", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun estilosEAreaSeguraSaoInjectadosNoInicioENoFimDaPagina() {
        val activity = Site.arrancar().get()
        val cliente = activity.sombra.webViewClient
        val url = "https://calrolor.org/pregacoes"
        cliente.onPageStarted(activity.web, url, null)
        assertTrue(activity.sombra.lastEvaluatedJavascript.contains("csd-app-style"))
        activity.web.evaluateJavascript("", null)
        cliente.onPageFinished(activity.web, url)
        assertTrue(activity.sombra.lastEvaluatedJavascript.contains("csd-app-style"))

        val barras = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), barras)
        val dp = (72 / activity.resources.displayMetrics.density).toInt()
        assertTrue(activity.sombra.lastEvaluatedJavascript.contains("padding-top:${dp}px"))
        activity.web.evaluateJavascript("", null)
        cliente.onPageStarted(activity.web, url, null)
        assertTrue(activity.sombra.lastEvaluatedJavascript.contains("csd-safe-area"))
    }

    @Test
    fun recriarRestauraAPaginaSemOEcraDeCarregamento() {
        // Aberta por um link, a página para onde se foi depois fica, sem o link por cima.
        val controller = Site.arrancar(Intent(Intent.ACTION_VIEW, Uri.parse("https://calrolor.org/pregacoes/42")))
        controller.get().sombra.pushEntryToHistory("https://calrolor.org/galeria")
        controller.recreate()
        val activity = controller.get()
        assertEquals("https://calrolor.org/galeria", activity.sombra.lastLoadedUrl)
        assertFalse(activity.visivel(R.id.loading))
    }
}
