package org.calrolor.csd

import android.content.ComponentName
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun abreOInicioEEscondeOCarregamentoQuandoAPaginaAparece() {
        val activity = Site.arrancar().get()
        val tema = activity.packageManager.getActivityInfo(ComponentName(activity, MainActivity::class.java), 0).theme
        assertEquals(R.style.Theme_CSD_Splash, tema)
        assertEquals("https://calrolor.org/inicio-app", activity.sombra.lastLoadedUrl)
        assertTrue(activity.itemDoMenu(R.id.nav_home).isChecked)
        val loading = activity.findViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, loading.visibility)

        activity.sombra.webViewClient.onPageCommitVisible(activity.web, "https://calrolor.org/inicio-app")
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun abreNaLinguaGuardada() {
        RuntimeEnvironment.getApplication().getSharedPreferences("csd", Context.MODE_PRIVATE)
            .edit().putString("lang", "en").commit()
        assertEquals("https://calrolor.org/en/inicio-app", Site.arrancar().get().sombra.lastLoadedUrl)
    }

    @Test
    fun semPaginaVisivelEm6sMostraOEcraOffline() {
        val activity = Site.arrancar().get()
        Site.passar(5_900)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline).visibility)
        Site.passar(100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offline).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
    }
}
