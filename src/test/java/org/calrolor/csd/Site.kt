package org.calrolor.csd

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/**
 * Ajudas dos testes: arranca a MainActivity como o launcher, com ou sem rede, e serve a API do
 * site num stand-in local. Todos os pedidos https da app (só vão a calrolor.org) seguem para ele.
 */
object Site {
    /** Respostas do stand-in por caminho: código HTTP e corpo; o resto dá 404. */
    val respostas = ConcurrentHashMap<String, Pair<Int, String>>()
    val pedidos = ConcurrentLinkedQueue<String>()

    init {
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        servidor.createContext("/") { troca ->
            val (codigo, corpo) = respostas[troca.requestURI.path] ?: (404 to "")
            val bytes = corpo.toByteArray()
            troca.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            troca.responseBody.use { it.write(bytes) }
            pedidos.add(troca.requestURI.path)
        }
        servidor.start()
        URL.setURLStreamHandlerFactory { protocolo ->
            if (protocolo != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    URL("http", servidor.address.hostString, servidor.address.port, u.file).openConnection()
            }
        }
    }

    /** Arranca com estas respostas da API (caminho → código e corpo; o resto dá 404). */
    fun arrancar(
        intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        rede: Boolean = true,
        api: Map<String, Pair<Int, String>> = emptyMap(),
    ): ActivityController<MainActivity> {
        respostas.clear()
        respostas.putAll(api)
        pedidos.clear()
        rede(rede)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A rede por omissão do Robolectric não tem NET_CAPABILITY_INTERNET. */
    fun rede(ligada: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (ligada) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Avança o relógio da fila principal. */
    fun passar(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Corre a fila principal, uma imagem (16 ms) de cada vez, até a condição valer: os pedidos à
     * API correm noutra thread.
     */
    fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "Condição não cumprida em 10 s" }
            Thread.sleep(20)
            passar(16)
        }
    }
}

val MainActivity.web: WebView get() = findViewById(R.id.webview)
val MainActivity.sombra: ShadowWebView get() = shadowOf(web)
fun MainActivity.itemDoMenu(id: Int): MenuItem = findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(id)
fun MainActivity.tocar(id: Int) = findViewById<View>(id).performClick()
