/*
 * Drives MainActivity under Robolectric: each test grants the permissions it needs, builds and
 * sets up the activity through lancer, then acts through menu item ids, simulated locations,
 * broadcasts or dialogs. It checks the outcome in Store, in the location manager's PendingIntent
 * registrations, in started or stopped services, or in the screen text read by ecran. Store values
 * that onCreate must see are written before lancer is called. The controller kept in ctl lets fin
 * pause, stop and destroy the activity after each test.
 */
package fr.dorvoria.temps

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Texte de l'écran de MainActivity (le TextView dans le ScrollView). */
internal fun ecran(a: MainActivity) =
    ((a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter, so each use fetches the application's shadow afresh, including after
    // grantPermissions.
    private val sapp get() = shadowOf(app)
    // Stays null when a test fails before lancer; fin then has no activity to close.
    private var ctl: ActivityController<MainActivity>? = null

    private fun lancer(vararg perms: String): MainActivity {
        // Permissions are granted before the activity is built so that its setup sees them; with
        // no arguments nothing is granted, which makes the launch ask for permissions.
        sapp.grantPermissions(*perms)
        return Robolectric.buildActivity(MainActivity::class.java).also { ctl = it }.setup().get()
    }
    // Runs the main looper's queued work; simulated locations, broadcasts and dialog clicks are
    // only checked after this.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // Gives access to the PendingIntents registered on NETWORK_PROVIDER and lets the test inject
    // locations.
    private val slm get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @After fun fin() { ctl?.pause()?.stop()?.destroy() }

    // Job 1 : écran (version, journal) et détection par déplacement enregistrée par onCreate.
    @Test fun lancementPuisTrajetParDeplacement() {
        // Written before the launch so onCreate finds detection active, armed and in mode
        // "mouvement".
        Store.setActif(app, true); Store.setArmee(app, true); Store.setMode(app, "mouvement")
        val a = lancer(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(ecran(a).startsWith("Version 1.0\nAucun trajet en cours ni trajet récent.\n"))
        // Reconnaissance d'activité refusée : journalisée par Trajets.appliquer, lue à l'écran.
        assertTrue(ecran(a).contains("Activité physique refusée"))
        // A network fix at 8 m/s (28.8 km/h) with a fixed timestamp; once idle has run, that
        // timestamp is expected as the trip start and TrajetService as the next started service.
        slm.simulateLocation(Location(NETWORK_PROVIDER).apply { speed = 8f; time = 1_700_000_000_000 })
        idle()
        assertEquals(1_700_000_000_000, Store.tripDebut(app))
        assertEquals(TrajetService::class.java.name, sapp.nextStartedService.component!!.className)
    }

    // Job 2 : « Trajets automatiques » écrit le réglage et (dés)enregistre la position.
    @Test fun menuTrajetsAutomatiques() {
        // Armed but not active, so no location registration is expected right after launch.
        Store.setArmee(app, true)
        val a = lancer(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(slm.getLocationUpdatePendingIntents(NETWORK_PROVIDER).isEmpty())
        // Menu item 100 turns the setting on and registers one PendingIntent; the second click
        // turns it off and removes it.
        shadowOf(a).clickMenuItem(100)
        assertTrue(Store.actif(app))
        assertEquals(1, slm.getLocationUpdatePendingIntents(NETWORK_PROVIDER).size)
        shadowOf(a).clickMenuItem(100)
        assertFalse(Store.actif(app))
        assertTrue(slm.getLocationUpdatePendingIntents(NETWORK_PROVIDER).isEmpty())
    }

    // Job 3 : détection, appareil connecté affiché, puis désignation.
    @Test fun designerUnVehicule() {
        // Only BLUETOOTH_CONNECT is granted; menu item 1 starts detection before the connection
        // arrives.
        val a = lancer(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(a).clickMenuItem(1)
        val d = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        shadowOf(d).setName("Clio")
        // An ACL connection broadcast carrying the named device, which the screen is then expected
        // to show.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d))
        idle()
        assertTrue(ecran(a).contains("Appareil détecté : Clio"))
        // Menu item 2 opens the dialog; its positive button stores the device as the first
        // vehicle, clears the candidate and drops the detected-device line.
        shadowOf(a).clickMenuItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val v = Store.vehicules(app).getJSONObject(0)
        assertEquals("Clio", v.getString("nom"))
        assertEquals("AA:BB:CC:DD:EE:FF", v.getString("mac"))
        assertEquals("", Store.candidat(app))
        assertFalse(ecran(a).contains("Appareil détecté"))
    }

    // La réponse aux autorisations demande l'arrière-plan et réapplique la détection.
    @Test fun reponseAuxAutorisations() {
        Store.setActif(app, true); Store.setArmee(app, true)
        // Launching with nothing granted makes the activity ask for permissions with request code
        // 1.
        val a = lancer()
        val demande = shadowOf(a).lastRequestedPermission
        assertEquals(1, demande.requestCode)
        assertTrue(slm.getLocationUpdatePendingIntents(NETWORK_PROVIDER).isEmpty())
        sapp.grantPermissions(*demande.requestedPermissions)
        // A zero-filled array means PERMISSION_GRANTED for each requested permission.
        a.onRequestPermissionsResult(1, demande.requestedPermissions, IntArray(demande.requestedPermissions.size))
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(1, slm.getLocationUpdatePendingIntents(NETWORK_PROVIDER).size)
    }

    // Job 14 : écoute en continu ; une langue prête choisie pendant l'écoute la relance aussitôt.
    @Test fun ecouteEnContinuEtLangue() {
        val a = lancer()
        // Opens menu item 4 and picks list entry i; entry 2 gives "es" and entry 0 gives "fr".
        fun langue(i: Int) = shadowOf(a).clickMenuItem(4).also { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i) }
        fun derniere() = Store.lireJournal(app).lines().last()
        shadowOf(a).clickMenuItem(105)
        assertTrue(Store.veilleTotale(app))
        // Builds VoixService from the intent that menu item 105 started and runs its create and
        // startCommand.
        val voix = Robolectric.buildService(VoixService::class.java, sapp.nextStartedService).create().startCommand(0, 1)
        assertTrue(derniere().endsWith("Écoute sur le micro du téléphone (fr)"))
        // Creating this directory under filesDir is what makes Spanish count as ready here.
        File(app.filesDir, "assetpacks/model_es/assets/model-es").mkdirs()
        langue(2)
        assertEquals("es", Store.langue(app))
        assertTrue(derniere().endsWith("Écoute sur le micro du téléphone (es)"))
        shadowOf(a).clickMenuItem(105)
        assertFalse(Store.veilleTotale(app))
        assertEquals(VoixService::class.java.name, sapp.nextStoppedService.component!!.className)
        voix.destroy()
        langue(0)
        assertEquals("fr", Store.langue(app))
        // After the service is destroyed, choosing "fr" writes no second listening line.
        assertEquals(1, Store.lireJournal(app).lines().count { it.endsWith("(fr)") })
    }
}
