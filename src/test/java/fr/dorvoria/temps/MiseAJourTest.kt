package fr.dorvoria.temps

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiseAJourTest {
    companion object {
        // Certificat auto-signé que seul ce test accepte.
        val ssl: SSLContext by lazy {
            // The old keystore is deleted first because keytool -genkeypair refuses an alias that
            // already exists in the file.
            val f = File("target/maj-test.p12").apply { delete() }
            val k = System.getProperty("java.home") + "/bin/keytool"
            val p = ProcessBuilder(k, "-genkeypair", "-alias", "t", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", f.path, "-storepass", "secret1")
                .inheritIO().start()
            // keytool must exit with 0, otherwise the keystore file is missing or incomplete.
            assertEquals(0, p.waitFor())
            val ks = KeyStore.getInstance("PKCS12").apply { f.inputStream().use { load(it, "secret1".toCharArray()) } }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "secret1".toCharArray()) }
            // Trust managers built from the same keystore make the client accept the server's
            // self-signed certificate.
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val maj = app.getSharedPreferences("ndf-maj", Context.MODE_PRIVATE)
    /**
     * Captured at construction so arreter can put back the JVM-wide factory that demarrer
     * replaces.
     */
    private val defaut = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Atomic because the handler increments it on a server thread while the test reads it.
     */
    private val requetes = AtomicInteger()
    /**
     * corps and statut are read by the handler on every request, so a test can change the answer
     * between two checks.
     */
    private var corps = ""
    private var statut = 200
    private lateinit var serveur: HttpsServer
    private var ctrl: ActivityController<MainActivity>? = null
    /**
     * The port is the one the system chose when the server bound to port 0.
     */
    private val adresse get() = "127.0.0.1:${serveur.address.port}"

    @Before fun demarrer() {
        serveur = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        serveur.httpsConfigurator = HttpsConfigurator(ssl)
        serveur.createContext("/android/version.json") { e ->
            requetes.incrementAndGet()
            val b = corps.toByteArray()
            // The length comes from the byte count, and the body is sent even with a 404 status.
            e.sendResponseHeaders(statut, b.size.toLong()); e.responseBody.use { it.write(b) }
        }
        serveur.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }

    @After fun arreter() {
        ctrl?.pause()?.stop()?.destroy()
        serveur.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaut)
        AppUpdateManagerFactory.remplacant = null
    }

    private fun lancer() = Robolectric.buildActivity(MainActivity::class.java).also { ctrl = it }.setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun attendre(cond: () -> Boolean) {
        // Deadline of 10 seconds, in nanoseconds.
        val fin = System.nanoTime() + 10_000_000_000L
        // Fails with "délai dépassé" once the deadline is passed; each round sleeps 20 ms and then
        // runs the main looper.
        while (!cond()) { assertTrue("délai dépassé", System.nanoTime() < fin); Thread.sleep(20); idle() }
    }
    private fun pause(ms: Long) { Thread.sleep(ms); idle() }

    // Job 15 : au retour au premier plan, une version plus récente ouvre la boîte ; OK la tait 3 jours.
    @Test fun nouvelleVersionPuisSilence() {
        // "9.0" is newer than the installed 1.0, so the launch check should open the dialog.
        corps = """{"version":"9.0"}"""
        // The stored URL ends in /chemin, yet the dialog is expected to show the base address
        // followed by /android.
        Store.setUrl(app, "https://$adresse/chemin")
        val act = lancer()
        attendre { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(d).message.toString()
        assertTrue(msg, msg.contains("(9.0)") && msg.contains("https://$adresse/android"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // OK stores the refusal as the version followed by "|".
        assertTrue(maj.getString("refus", "")!!.startsWith("9.0|"))
        // Resuming within the hour makes no new request, so the count stays at 1.
        ctrl!!.pause().resume(); pause(300)
        assertEquals(1, requetes.get()) // moins d'une heure : pas de requête
        // Removing "derniere" lets the next resume query the server again.
        maj.edit().remove("derniere").commit()
        ctrl!!.pause().resume()
        attendre { maj.contains("derniere") }; pause(300)
        assertEquals(2, requetes.get())
        // The same dialog is still the latest, so the refused version stays silent.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog())
        // Menu item 6 checks on demand and opens a new dialog despite the refusal.
        shadowOf(act).clickMenuItem(6) // la demande manuelle outrepasse le silence
        attendre { ShadowAlertDialog.getLatestAlertDialog() !== d }
    }

    @Test fun verificationForcee() {
        corps = """{"version":"1.0"}"""
        val act = lancer()
        // With an http URL the check sends no request and shows no toast.
        Store.setUrl(app, "http://$adresse")
        shadowOf(act).clickMenuItem(6); pause(500)
        assertEquals(0, requetes.get()) // pas d'https : rien n'est demandé
        assertEquals(0, ShadowToast.shownToastCount())
        Store.setUrl(app, "https://$adresse")
        // A 404 gives the "no update published" toast and leaves "derniere" unwritten.
        statut = 404
        shadowOf(act).clickMenuItem(6)
        attendre { ShadowToast.shownToastCount() > 0 }
        assertEquals("Aucune mise à jour publiée pour l’instant (version installée : 1.0).", ShadowToast.getTextOfLatestToast())
        assertFalse(maj.contains("derniere")) // un échec ne reporte pas la prochaine vérification
        statut = 200; pause(200)
        shadowOf(act).clickMenuItem(6)
        attendre { ShadowToast.shownToastCount() > 1 }
        assertEquals("Application à jour (version 1.0, la plus récente publiée est 1.0).", ShadowToast.getTextOfLatestToast())
    }

    // Job 16 : installation Play, mise à jour téléchargée : installée seulement hors trajet.
    @Test fun playInstalleApresLeTrajet() {
        // Marks the app as installed through Play, which the update flow is expected to use
        // instead of the HTTPS check.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, Installation.PLAY)
        var installe = 0
        AppUpdateManagerFactory.remplacant = object : AppUpdateManager() {
            // An update reported as available and already downloaded.
            override fun getAppUpdateInfo() = Task(AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.DOWNLOADED, true))
            override fun completeUpdate(): Task<Void?> { installe++; return Task(null) }
        }
        Store.setArmee(app, true) // journée ouverte : le trajet en cours n'est pas clos au lancement
        // An open trip started at time 1000 with zero distance; while it lasts, completeUpdate
        // must not be called.
        Store.setTrip(app, 1000L, 0f)
        lancer(); idle()
        assertTrue(Store.lireJournal(app).contains("téléchargée : installation après la fin du trajet"))
        assertEquals(0, installe)
        // Clearing the trip start and resuming lets the next resume install once.
        Store.setTrip(app, 0L, 0f)
        ctrl!!.pause().resume(); idle()
        assertEquals(1, installe)
        assertTrue(Store.lireJournal(app).contains("téléchargée : installation et redémarrage"))
    }

    @Test fun playAJourSeulementSiForce() {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, Installation.PLAY)
        // No replacement manager here; the launch shows no toast and only the forced check reports
        // the app as up to date.
        val act = lancer(); idle()
        assertEquals(0, ShadowToast.shownToastCount())
        shadowOf(act).clickMenuItem(6); idle()
        assertEquals("Application à jour (version 1.0).", ShadowToast.getTextOfLatestToast())
    }
}
