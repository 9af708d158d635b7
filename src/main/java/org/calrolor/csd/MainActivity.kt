package org.calrolor.csd

import android.Manifest
import android.animation.ValueAnimator
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Container da WebView do site.
 *
 *   - 1.º arranque com ecrã nativo de carregamento até a página estar visível.
 *   - Erros 502–504 com uma nova tentativa antes de mostrar o ecrã offline.
 *   - Vídeo em ecrã inteiro, pull-to-refresh, downloads e notificações.
 */
class MainActivity : AppCompatActivity(), AudioBridge.Listener {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var offline: LinearLayout
    private lateinit var loading: FrameLayout
    private lateinit var fullscreenContainer: FrameLayout

    private lateinit var bottomNav: BottomNavigationView
    private val siteHost = "calrolor.org"
    private val siteBase = "https://calrolor.org"

    // Prefixo do idioma corrente (igual ao site: "", "en"). A WebView principal
    // segue este valor; as tabs navegam para "<base>/<prefixo>/<secção>".
    private val prefs by lazy { getSharedPreferences("csd", Context.MODE_PRIVATE) }
    private var langPrefixo: String
        get() = prefs.getString("lang", "") ?: ""
        set(v) { prefs.edit().putString("lang", v).apply() }

    private fun urlComLingua(caminho: String): String {
        val p = langPrefixo
        return if (p.isEmpty()) "$siteBase/$caminho" else "$siteBase/$p/$caminho"
    }

    private val startUrl get() = urlComLingua("inicio-app")
    private val urlSermons get() = urlComLingua("pregacoes")
    private val urlLive get() = urlComLingua("ao-vivo")
    private val urlGallery get() = urlComLingua("galeria")

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    private val notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    private var loadFailed = false
    private var vigiaActual = 0
    private var alreadyRetried = false
    private var navUrlActual: String? = null
    private var paginaCarregou = false
    private var urlFalhado: String? = null

    // Serviço de áudio em segundo plano + altura REAL da barra de estado
    // (a partir dos insets nativos) para empurrar o conteúdo do site para
    // baixo da status bar.
    private var audioServiceRunning = false
    private var statusBarTopPx = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_CSD)
        super.onCreate(savedInstanceState)

        // Desenhar POR BAIXO da barra de estado e da de navegação: assim os
        // onApplyWindowInsets recebem a altura real e conseguem empurrar
        // conteúdo do site para baixo da status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        loading = findViewById(R.id.loading)
        fullscreenContainer = findViewById(R.id.fullscreen)
        bottomNav = findViewById(R.id.bottom_nav)

        configureWebView()
        setupDownloads()
        wireInteractions()

        // Insets REAIS: dão a altura da barra de estado (topo) e de navegação
        // (fundo).
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val d = resources.displayMetrics.density
            // Inset pixels are divided by density, so statusBarTopPx holds dp, which match CSS px.
            // For example, 72 px at density 3.0 gives 24.
            statusBarTopPx = (bars.top / d).toInt()
            // Rodapé do menu acompanha a barra de gestos.
            bottomNav.setPadding(0, 0, 0, bars.bottom)
            // Desconta a barra de estado do conteúdo do site.
            injectSafeArea()
            insets
        }

        // With no network at launch, the offline screen shows at once. A valid deep link is kept
        // as the URL to retry.
        if (!temRede()) {
            showOffline(deepLink(intent))
        } else if (savedInstanceState != null) {
            // On recreation the WebView restores its own history, so the loading screen is
            // skipped. The intent's deep link was loaded before that history was saved, so it
            // only loads again when nothing was restored.
            val restaurado = webView.restoreState(savedInstanceState)
            loading.visibility = View.GONE
            if (restaurado == null) deepLink(intent)?.let { webView.loadUrl(it) }
        } else {
            showLoading()
            val inicial = deepLink(intent) ?: startUrl
            navUrlActual = inicial
            webView.loadUrl(inicial)
            // The start URL already matches the default tab, so only a deep link needs the menu
            // selection moved.
            if (inicial != startUrl) marcarSeccaoPeloUrl(inicial)
            armLoadTimeout()
        }

        // Notificações: pedir permissão + subscrever (depois da 1.ª pintura).
        window.decorView.postDelayed({ setupNotifications() }, 1200)
    }

    /**
     * Watchdog: se ao fim de 6s a página ainda não renderizou algo visível,
     * assume offline e mostra o ecrã offline; enquanto o ecrã de carregamento
     * estiver visível, volta a armar.
     */
    private fun armLoadTimeout() {
        // Só a vigia armada por último conta: a de um carregamento anterior fica sem efeito.
        val esta = ++vigiaActual
        webView.postDelayed({
            if (esta != vigiaActual) return@postDelayed
            // showOffline has already handled this load, so the watchdog stops without re-arming.
            if (loadFailed) return@postDelayed
            // After 6 s, a page below 20% progress or with no committed http content counts as
            // failed. A loaded page still behind the loading screen re-arms the check every 6 s
            // until the screen is hidden.
            if (webView.progress < 20 || !paginaCarregou) showOffline()
            else if (loading.visibility == View.VISIBLE) armLoadTimeout()
        }, 6000)
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            userAgentString = "$userAgentString CSDApp/1.0"
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(false)
            blockNetworkImage = false
            loadsImagesAutomatically = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setDefaultTextEncodingName("utf-8")
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.setOnLongClickListener { true }
        webView.isHapticFeedbackEnabled = false
        webView.setBackgroundColor(0xFF0F1E3D.toInt())

        // Ponte de áudio nativa: o JS do site avisa quando há som, e o
        // `AudioService` segura o som com a app minimizada.
        webView.addJavascriptInterface(AudioBridge(this), "CSDAudio")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url)
            }

            @Deprecated("Para Android < 24")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(Uri.parse(url))
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only http(s) loads reset loadFailed. The about:blank that showOffline loads must
                // not clear the failure flag.
                if (url == null || !url.startsWith("http")) return
                loadFailed = false
                progress.visibility = View.VISIBLE
                // The styles are injected at page start so hidden elements never show for a frame.
                // They are applied again in onPageFinished.
                injectAppStyles()   // antes da página pintar (sem piscar o rodapé)
                injectSafeArea()
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                // After showOffline, the page commit for about:blank must not hide the offline
                // screen or mark the page as loaded.
                if (loadFailed) return
                // A página JÁ tem conteúdo visível → tirar o ecrã nativo e
                // mostrar a WebView, antes do onPageFinished.
                hideLoading()
                if (url != null && url.startsWith("http")) paginaCarregou = true
                injectAudioWatcher()
                offline.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                swipe.isRefreshing = false
                // The progress bar and refresh spinner are cleared before this check so they also
                // stop after a failure, for example when about:blank finishes.
                if (loadFailed) return
                hideLoading()
                if (url?.startsWith("http") == true) {
                    alreadyRetried = false
                    paginaCarregou = true
                }
                // Vigia o estado do áudio na página.
                injectAudioWatcher()
                // Reaplica os estilos da app e o espaço da barra de estado.
                injectAppStyles()
                // The safe-area style rewrites its content on each call, so a changed inset height
                // replaces the previous padding.
                injectSafeArea()
                offline.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                if (!request.isForMainFrame || loadFailed) return

                if (!temRede()) { showOffline(request.url.toString()); return }
                // The first main-frame network error with the device online is retried once after
                // 900 ms. alreadyRetried blocks a second retry until a page finishes or navegarPara
                // or retryLoad reset it.
                if (!alreadyRetried) {
                    alreadyRetried = true
                    // The cache mode here and in retryLoad is the same LOAD_DEFAULT set in
                    // configureWebView, so the retry runs with unchanged settings.
                    view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    view.postDelayed({
                        // The retry is skipped if showOffline ran during the 900 ms, so a newer
                        // offline state is not overwritten.
                        if (!loadFailed) view.loadUrl(request.url.toString())
                    }, 900)
                    return
                }
                showOffline(request.url.toString())
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
            ) {
                if (!request.isForMainFrame) return   // erros de sub-recursos não contam
                // Only 502, 503 and 504 get one delayed retry, and only while network is up and
                // alreadyRetried is still false. Any other HTTP error on the main frame, or a
                // second gateway error, goes straight to the offline screen.
                if (errorResponse.statusCode in 502..504 && !alreadyRetried && temRede()) {
                    alreadyRetried = true
                    view.postDelayed({ view.loadUrl(request.url.toString()) }, 1200)
                    return
                }
                showOffline(request.url.toString())
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
                showOffline()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                enterFullscreen(view, callback)
            }
            override fun onHideCustomView() {
                exitFullscreen()
            }
        }
    }

    //  VÍDEO FULLSCREEN

    private fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second fullscreen request while one is active is refused by telling the WebView its
        // view is already hidden.
        if (customView != null) { callback.onCustomViewHidden(); return }
        customView = view
        customViewCallback = callback
        // The orientation is saved so exitFullscreen can restore it after forcing landscape.
        originalOrientation = requestedOrientation
        fullscreenContainer.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        fullscreenContainer.visibility = View.VISIBLE
        findViewById<View>(R.id.content).visibility = View.GONE
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    private fun exitFullscreen() {
        // The method is idempotent: back press and onHideCustomView may both call it.
        if (customView == null) return
        fullscreenContainer.removeView(customView)
        fullscreenContainer.visibility = View.GONE
        findViewById<View>(R.id.content).visibility = View.VISIBLE
        customView = null
        // customView is cleared before the callback runs, so a nested onHideCustomView returns
        // early above.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showSystemBars()
        requestedOrientation = originalOrientation
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          or View.SYSTEM_UI_FLAG_FULLSCREEN
          or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @Suppress("DEPRECATION")
    private fun showSystemBars() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** Downloads: DownloadManager do Android cuida de notificação + pasta Downloads. */
    private fun setupDownloads() {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimetype)
                    addRequestHeader("User-Agent", userAgent)
                    // Session cookies are passed on so DownloadManager can fetch files that need
                    // the WebView login. A missing cookie becomes an empty header.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    setTitle(fileName)
                    setDescription(getString(R.string.downloading))
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    allowScanningByMediaScanner()
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                Toast.makeText(this, getString(R.string.download_started, fileName), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    //  NAVEGAÇÃO: decide interno vs externo

    private fun handleUrl(u: Uri): Boolean {
        val scheme = u.scheme ?: ""
        // Esquemas à parte (mailto:, tel:, intent:, market:) → app nativa.
        if (scheme !in listOf("http", "https")) { openExternally(u); return true }
        val host = u.host ?: return false
        // O domínio do site fica na WebView.
        // The exact site host or any subdomain stays in the WebView. A look-alike host such as
        // "xcalrolor.org" fails both checks because of the leading dot.
        if (host == siteHost || host.endsWith(".$siteHost")) return false
        // Qualquer outro domínio abre fora da app.
        openExternally(u); return true
    }

    private fun openExternally(u: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, u))
        } catch (e: Exception) {}
    }

    //  INTERACÇÃO: pull-to-refresh + tabs + idioma + directo

    private fun wireInteractions() {
        swipe.setOnRefreshListener { webView.reload() }
        swipe.setColorSchemeResources(R.color.brand, R.color.accent)
        findViewById<Button>(R.id.retry).setOnClickListener { retryLoad() }
        setupBottomNav()
    }

    // A app tem MENU NATIVO: as tabs carregam a app nativa do site
    // (/inicio-app, /pregacoes, /ao-vivo, /galeria) na MESMA WebView;
    // o "Mais" oferece o idioma e abrir o site.
    private var locales: List<Lingua> = emptyList()

    data class Lingua(
        val code: String,
        val label: String,
        val flag: String,
        val nav: Map<String, String>,
    )

    /** Secção activa do menu. */
    private var seccaoActual: Int = R.id.nav_home

    private fun setupBottomNav() {
        // Carrega locales (nomes localizados do menu + lista de idiomas).
        carregarLocales()

        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { seccaoActual = item.itemId; navegarPara(startUrl); true }
                R.id.nav_sermons -> { seccaoActual = item.itemId; navegarPara(urlSermons); true }
                R.id.nav_live -> { seccaoActual = item.itemId; navegarPara(urlLive); true }
                R.id.nav_gallery -> { seccaoActual = item.itemId; navegarPara(urlGallery); true }
                R.id.nav_more -> { abrirMenuMais(); false }
                else -> false
            }
        }
    }

    /** Lê /api/locales para traduzir o menu e montar a lista de idiomas. */
    private fun carregarLocales() {
        Thread {
            try {
                val conn = URL("$siteBase/api/locales").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val arr = JSONObject(body).getJSONArray("data")
                val novo = ArrayList<Lingua>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val navObj = o.optJSONObject("nav")
                    val nav = mutableMapOf<String, String>()
                    // Every key of "nav" must be a string. A non-string value throws, and the
                    // whole locale list is discarded.
                    navObj?.keys()?.forEach { k -> nav[k] = navObj.getString(k) }
                    novo.add(Lingua(o.getString("code"), o.optString("label", o.getString("code")),
                        o.optString("flag", ""), nav))
                }
                // The list is swapped on the UI thread, so abrirMenuMais and aplicarNomesMenu
                // never see a half-built list.
                runOnUiThread {
                    locales = novo
                    aplicarNomesMenu()
                }
            } catch (e: Exception) {
                // Falha: o menu fica nos rótulos por omissão.
            }
        }.start()
    }

    private fun aplicarNomesMenu() {
        // An empty prefix means the default language, which is the first entry of the locales
        // list.
        val code = if (langPrefixo.isEmpty()) locales.firstOrNull()?.code else langPrefixo
        // If the locales have not loaded yet, or the code is unknown, the menu keeps its default
        // labels.
        val loc = locales.firstOrNull { it.code == code } ?: return
        val menu = bottomNav.menu
        loc.nav["home"]?.let { menu.findItem(R.id.nav_home)?.title = it }
        loc.nav["sermons"]?.let { menu.findItem(R.id.nav_sermons)?.title = it }
        loc.nav["live"]?.let { menu.findItem(R.id.nav_live)?.title = it }
        loc.nav["gallery"]?.let { menu.findItem(R.id.nav_gallery)?.title = it }
    }

    private fun abrirMenuMais() {
        val nomes = locales.map { "${it.flag}  ${it.label}".trim() } +
            getString(R.string.more_open_site)
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_more)
            .setItems(nomes.toTypedArray()) { _, idx ->
                if (idx < locales.size) {
                    mudarLingua(locales[idx].code)
                } else {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$siteBase/"))) }
                    catch (e: Exception) {}
                }
            }
            .show()
    }

    private fun mudarLingua(code: String) {
        val codigoPortugues = locales.firstOrNull()?.code
        // The first locale from /api/locales is treated as the default language and stored as an
        // empty prefix. This matches site URLs with no language segment.
        langPrefixo = if (code == codigoPortugues) "" else code
        aplicarNomesMenu()
        // Clearing the current URL forces a reload, because the new language changes the URL even
        // for the same section.
        navUrlActual = null
        navegarPara(urlDaSeccao(seccaoActual))
    }

    private fun urlDaSeccao(itemId: Int) = when (itemId) {
        R.id.nav_sermons -> urlSermons
        R.id.nav_live -> urlLive
        R.id.nav_gallery -> urlGallery
        else -> startUrl
    }

    /** Navega SEMPRE na mesma WebView (menu nativo: sem trocar de ecrã). */
    private fun navegarPara(url: String) {
        // Repeating the current URL does nothing, so a second tap on the active tab does not
        // reload. Callers that must force a reload (onNewIntent, mudarLingua) clear navUrlActual
        // first.
        if (navUrlActual == url) return
        navUrlActual = url
        loadFailed = false
        alreadyRetried = false
        paginaCarregou = false
        webView.visibility = View.VISIBLE
        offline.visibility = View.GONE
        webView.loadUrl(url)
    }

    // Animação de "vida" no ícone do directo: pulso contínuo enquanto está
    // ao vivo, quietinho no resto do tempo.
    private var pulso: ValueAnimator? = null
    private val liveHandler = Handler(Looper.getMainLooper())
    // Revê o estado do directo (/api/live) de 30 em 30s enquanto a app
    // está em primeiro plano.
    private val liveCheck = object : Runnable {
        override fun run() {
            verificarDirecto()
            // The check re-posts itself every 30 s. onPause removes it, and onResume removes then
            // posts it again so only one loop runs.
            liveHandler.postDelayed(this, 30_000)
        }
    }

    /** Pergunta a /api/live se há directo; erro de rede = sem badge. */
    private fun verificarDirecto() {
        Thread {
            val ao_vivo = try {
                val conn = URL("$siteBase/api/live").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // Matching on text needs the exact spelling "is_live":true with no space. Any
                // other formatting, or an error, counts as not live.
                json.contains("\"is_live\":true")
            } catch (e: Exception) { false }
            runOnUiThread { mostrarBadgeDirecto(ao_vivo) }
        }.start()
    }

    private fun mostrarBadgeDirecto(ao_vivo: Boolean) {
        val vermelho = ColorStateList.valueOf(0xFFE11D48.toInt())
        // A cor de repouso vem do selector do menu; ao voltar a ela o ícone
        // recupera a cor certa.
        val repouso = ContextCompat.getColorStateList(this, R.color.nav_item_color)
        if (ao_vivo) {
            bottomNav.getOrCreateBadge(R.id.nav_live).apply {
                isVisible = true
                backgroundColor = 0xFFE11D48.toInt()
                horizontalOffset = 6
                verticalOffset = 4
            }
            tingirItemDirecto(vermelho)
        } else {
            bottomNav.getBadge(R.id.nav_live)?.isVisible = false
            tingirItemDirecto(repouso)
        }
        animarPulsoDirecto(ao_vivo)
    }

    /**
     * Tinge o botão "Ao vivo" todo (ícone E etiqueta): percorre a célula do
     * item do BottomNav e aplica o mesmo ColorStateList a cada ImageView/TextView.
     * Em repouso volta ao selector do menu.
     */
    private fun tingirItemDirecto(cor: ColorStateList?) {
        val item = bottomNav.findViewById<View>(R.id.nav_live) ?: return
        fun desce(v: View) {
            if (v is ImageView) ImageViewCompat.setImageTintList(v, cor)
            // A null colour leaves text colours as they are. Only the icon tint is cleared.
            if (v is TextView && cor != null) v.setTextColor(cor)
            if (v is ViewGroup) for (i in 0 until v.childCount) desce(v.getChildAt(i))
        }
        desce(item)
    }

    private fun animarPulsoDirecto(ao_vivo: Boolean) {
        val vista = bottomNav.findViewById<View>(R.id.nav_live) ?: return
        if (ao_vivo) {
            // An animation already running is left alone, so polls every 30 s do not stack
            // animators.
            if (pulso?.isRunning == true) return
            // The scale goes 1 → 1.18 → 1 over 1000 ms and repeats until the live state ends.
            pulso = ValueAnimator.ofFloat(1f, 1.18f, 1f).apply {
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    val s = it.animatedValue as Float
                    vista.scaleX = s; vista.scaleY = s
                }
                start()
            }
        } else {
            pulso?.cancel(); pulso = null
            vista.scaleX = 1f; vista.scaleY = 1f
        }
    }

    /** Notificações: pede a permissão e subscreve o tópico. */
    private fun setupNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        NotificationsSetup.subscribeToDefaultTopic()
    }

    // As notificações trazem o link nos dados do intent ou no extra "link".
    // onNewIntent() trata a entrada quando a app já estava em memória.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLink(intent)?.let { url ->
            showLoading()
            navUrlActual = null
            navegarPara(url)
            marcarSeccaoPeloUrl(url)
        }
    }

    /** Acerta o ícone do menu conforme a secção do url (notificações abrem-no). */
    private fun marcarSeccaoPeloUrl(url: String) {
        val caminho = Uri.parse(url).path ?: return
        val id = when {
            caminho.contains("prega") || caminho.contains("sermon") -> R.id.nav_sermons
            caminho.contains("ao-vivo") || caminho.contains("directo") || caminho.contains("live") -> R.id.nav_live
            caminho.contains("galeria") || caminho.contains("gallery") -> R.id.nav_gallery
            else -> R.id.nav_home
        }
        seccaoActual = id
        bottomNav.menu.findItem(id)?.isChecked = true
    }

    // Intent → URL interno (no próprio domínio) se houver, senão null.
    private fun deepLink(intent: Intent?): String? {
        // The intent data URI takes priority over the "link" extra. Either is accepted only if it
        // is http(s) on the site host or a subdomain.
        val raw = intent?.data?.toString() ?: intent?.getStringExtra("link") ?: return null
        val uri = Uri.parse(raw)
        // Só http/https: javascript:, file: e afins nunca chegam à WebView.
        if ((uri.scheme ?: "").lowercase() !in listOf("http", "https")) return null
        val host = uri.host ?: return null
        // The raw string is returned unchanged, not the parsed Uri, so the WebView loads exactly
        // what was sent.
        if (host == siteHost || host.endsWith(".$siteHost")) return raw
        return null
    }

    // Vigia o estado do áudio no site e reporta à ponte.
    //
    // NÃO se exige currentTime>0: no arranque de um directo HLS o som já sai
    // mas o `currentTime` ainda está a zero. Por isso a deteção confia também
    // no `navigator.mediaSession.playbackState`.
    private fun injectAudioWatcher() {
        // The window flag makes repeated injections on the same page (commit and finish) install
        // the watcher only once.
        webView.evaluateJavascript("""(function () {
  if (window.__csdAudioWatch) return; window.__csdAudioWatch = true;
  // NÃO exigir currentTime>0: no arranque de um directo HLS o som já
  // saiu mas o relógio ainda está a zero — era aí que o serviço não
  // arrancava e o som morria ao minimizar.
  function anyPlaying() {
    var m = document.querySelectorAll('audio,video');
    for (var i=0;i<m.length;i++){ if(!m[i].paused && !m[i].ended) return true; }
    // O site publica o estado no Media Session (é o que faz o
    // Chrome/Firefox tocarem em segundo plano) — confiamos nele.
    try { if (navigator.mediaSession && navigator.mediaSession.playbackState === 'playing') return true; } catch(e){}
    return false;
  }
  function title() {
    try { if (navigator.mediaSession && navigator.mediaSession.metadata) return navigator.mediaSession.metadata.title; } catch(e){}
    return document.title || '';
  }
  var ultimo = null;
  function report() {
    try {
      var toca = anyPlaying();
      var t = toca ? title() : null;
      // Só avisa o nativo quando algo muda (evita martelar o serviço).
      var estado = toca ? 'play:' + t : 'pause';
      if (estado === ultimo) return;
      ultimo = estado;
      if (toca) CSDAudio.onPlay(t); else CSDAudio.onPause();
    } catch(e){}
  }
  function bind(el){
    if (el.__csdBound) return; el.__csdBound = true;
    ['play','playing','pause','ended','emptied','loadstart','waiting','stalled']
      .forEach(function(ev){ el.addEventListener(ev, report); });
  }
  function scan(){ document.querySelectorAll('audio,video').forEach(bind); }
  scan();
  // apanhar elementos criados depois (o player do live cria o <audio> dinamicamente)
  try {
    new MutationObserver(function(){ scan(); report(); }).observe(document.documentElement, {childList:true, subtree:true});
  } catch(e){}
  setInterval(report, 1000);   // rede de segurança (era 4s: perdia o arranque)
})();""", null)
    }

    // ESTILOS NATIVOS DA APP — o ponto "nada denuncia que é um site"
    //
    // Um site web tem rodapé e um cabeçalho com a logo + menu hambúrguer no
    // topo: numa app nativa NÃO. Os elementos marcados com data-csd-hide
    // (no SITE) ficam escondidos quando corre na WebView.
    //
    // Corre ANTES da página pintar (onPageStarted), como o #csd-safe-area —
    // senão o rodapé pisca quando a página aparece.
    private fun injectAppStyles() {
        // The style element is added once per document, checked by its id. Later calls for the
        // same page do nothing.
        val js = """
(function () {
  var id = 'csd-app-style';
  if (!document.getElementById(id)) {
    var s = document.createElement('style');
    s.id = id;
    // Acabamento de APP (que ninguém adivinhe que por baixo é um site):
    //  - rodapé e cabeçalhos de página escondidos (marcados com
    //    data-csd-hide no SITE: o componente <x-page-header> e o HERO
    //    da home — um sítio só, determinístico);
    //  - fundo azul-marinho da marca: quando uma página tem pouco
    //    conteúdo, o espaço por baixo fica navy (coerente com o app)
    //    em vez do branco que denunciava a página web;
    //  - sem selecção de texto, sem realce ao tocar, sem overscroll.
    // As páginas NATIVAS (data-app-native, ex. /inicio-app) já
    // trazem o seu próprio layout completo — o CSS de layout do site
    // abaixo NÃO se lhes aplica (o prefixo html:not([data-app-native])
    // exclui-as), senão o body-flex/min-height do site colidia com o
    // layout delas e deixava espaço vazio.
    var site = 'html:not([data-app-native]) ';
    s.textContent =
      site + 'footer{display:none !important;}' +
      // O app tem menu NATIVO — o cabeçalho do site (logo + menu
      // hambúrguer, sticky no topo) é redundante e denuncia o site.
      // Escondido só no app (o CSS é injectado só aqui; no browser
      // externo do botão "Mais" o site mantém o cabeçalho).
      site + 'body > header, ' + site + 'header.sticky{display:none !important;}' +
      // O !important vence o Alpine (x-show/x-transition) — o slider
      // da home deixa de piscar/aparecer.
      site + '[data-csd-hide]{display:none !important;}' +
      // Fundo navy da marca + coluna que enche o ecrã (min-height com
      // fallback: dvh conta as barras do sistema, senão vh).
      'html,body{background:#0f1e3d !important;}' +
      site + 'body{display:flex !important;flex-direction:column !important;min-height:100vh;min-height:100dvh;}' +
      site + '#conteudo{flex:1 1 auto !important;}' +
      // A 1.ª secção VISÍVEL (as escondidas com data-csd-hide não
      // contam) encosta ao cabeçalho do app, sem o padding grande que
      // respirava do header — topo limpo. Cobre tanto a section
      // directa como a que vem logo a seguir a um header escondido.
      site + '#conteudo > section:not([data-csd-hide]):first-of-type,' +
      site + '[data-csd-hide] + section{padding-top:1.25rem !important;}' +
      // GALERIA tipo Instagram no app: as fotos vão de borda a borda
      // (sem o padding lateral do container) e com separação mínima,
      // ficando maiores e a ocupar toda a largura como no Instagram.
      // A grelha .grid-cols-3 e o seu contentor directo (.w-full com
      // px-2) perdem o gap grande e o padding lateral.
      site + '.grid.grid-cols-3{gap:2px !important;padding:0 !important;}' +
      site + '.grid.grid-cols-3 > *{border-radius:0 !important;}' +
      // Encosta o wrapper .w-full.px-2 às bordas (é o pai directo da
      // grelha na galeria).
      site + '.w-full.px-2{padding-left:0 !important;padding-right:0 !important;}' +
      '*{-webkit-tap-highlight-color:transparent !important;' +
        '-webkit-touch-callout:none !important;}' +
      'body{-webkit-user-select:none !important;user-select:none !important;' +
        'overscroll-behavior-y:none !important;' +
        '-webkit-font-smoothing:antialiased;text-rendering:optimizeLegibility;}' +
      'input,textarea,[contenteditable]{-webkit-user-select:text !important;user-select:text !important;}' +
      // Sem barra de scroll à vista (mantém o scroll): uma app nativa
      // não mostra a barra do navegador.
      'html{scrollbar-width:none !important;-ms-overflow-style:none !important;}' +
      '::-webkit-scrollbar{width:0 !important;height:0 !important;display:none !important;}' +
      'html{scroll-behavior:smooth;}';
    (document.head || document.documentElement).appendChild(s);
  }
})();""".trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // A PONTE DE ÁUDIO (CSDAudio) chama aqui — arranca o áudio num
    // foreground service (com o ecrã bloqueado/app minimizada não o mata).
    override fun onAudioPlaying(title: String) {
        runOnUiThread {
            // The service starts only on a change of state, so repeated onPlay reports with new
            // titles do not restart it.
            if (!audioServiceRunning) {
                audioServiceRunning = true
                AudioService.start(this, title)
            }
        }
    }

    override fun onAudioPaused() {
        runOnUiThread {
            if (audioServiceRunning) {
                audioServiceRunning = false
                AudioService.stop(this)
            }
        }
    }

    private fun injectSafeArea() {
        // Before the first insets arrive the value is 0, so nothing is injected. The listener
        // calls this again once the height is known.
        if (statusBarTopPx <= 0) return   // ainda sem os insets nativos
        val js = """
            (function () {
              var id = 'csd-safe-area';
              var s = document.getElementById(id);
              if (!s) { s = document.createElement('style'); s.id = id;
                        (document.head || document.documentElement).appendChild(s); }
              // O site: empurra o #conteudo. As páginas nativas: empurram o body.
              // padding (não margin) para o fundo navy continuar até ao topo.
              s.textContent =
                'html:not([data-app-native]) #conteudo{padding-top:${statusBarTopPx}px !important;}' +
                'html[data-app-native] body{padding-top:${statusBarTopPx}px !important;}';
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // Ecrã de carregamento → mostra/esconde.

    private fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loading.visibility = View.GONE
    }

    /** Repete o último url que falhou (ou o início). */
    private fun retryLoad() {
        loadFailed = false
        alreadyRetried = false
        paginaCarregou = false
        // Repõe o modo de cache por omissão.
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        offline.visibility = View.GONE
        webView.visibility = View.VISIBLE
        showLoading()
        // With no recorded failure, the retry falls back to the home page in the current language.
        val u = urlFalhado ?: startUrl
        navUrlActual = u
        marcarSeccaoPeloUrl(u)
        webView.loadUrl(u)
        armLoadTimeout()
    }

    private fun temRede(): Boolean {
        // If the service is unavailable, the device is assumed online. A missing active network or
        // capability is treated as offline.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val rede = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(rede) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun showOffline(urlQueFalhou: String? = null) {
        // loadFailed is set first. Every WebView callback and the watchdog check it, so the
        // about:blank load below cannot undo the offline state.
        loadFailed = true
        progress.visibility = View.GONE
        swipe.isRefreshing = false
        hideLoading()
        val falhou = urlQueFalhou ?: webView.url
        // Only an http(s) URL is kept for retryLoad, so about:blank or a null URL never replaces
        // the last real failed page.
        if (falhou != null && falhou.startsWith("http")) urlFalhado = falhou
        // Pára a WebView completamente: sem isto ela continuava a buscar
        // subrecursos de um site que não responde.
        webView.stopLoading()
        // The page is replaced with about:blank, and the WebView is hidden behind the offline
        // layout.
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE
        offline.visibility = View.VISIBLE
        offline.bringToFront()

        // Força um novo layout do pai.
        offline.parent?.requestLayout()
    }

    //  NAVEGAÇÃO FÍSICA (botão Voltar)

    override fun onBackPressed() {
        when {
            // Back first leaves video fullscreen, then goes back in WebView history, and only then
            // closes the activity.
            customView != null -> exitFullscreen()
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    //  CICLO DE VIDA

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Se o áudio está em segundo plano, deixa a WebView correr.
        // Senão pausa a web.
        if (!audioServiceRunning) webView.onPause()
        // Pára a verificação do directo e retoma no onResume.
        liveHandler.removeCallbacks(liveCheck)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Se tudo estava offline, ao voltar a haver internet entra
        // automático — sem toque.
        if (loadFailed && temRede()) retryLoad()
        if (temRede()) NotificationsSetup.subscribeToDefaultTopic()
        liveHandler.removeCallbacks(liveCheck)
        liveHandler.post(liveCheck)
    }

    override fun onDestroy() {
        // The audio service is stopped before the WebView that feeds it is destroyed.
        if (audioServiceRunning) AudioService.stop(this)
        pulso?.cancel()
        webView.destroy()
        super.onDestroy()
    }
}
