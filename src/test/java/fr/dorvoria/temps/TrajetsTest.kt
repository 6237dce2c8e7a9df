/*
 * Trips end to end: Bluetooth connection (job 4), notification actions (5), activity transitions
 * (6), low-power fixes (7), TrajetService distance and stop detection (8), Trajets rules (9).
 */
package fr.dorvoria.temps

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * Each test starts from an active, armed state with Bluetooth and fine location granted;
 * job9_manuelPauseEtDebutsIgnores shows that automatic starts are ignored when either flag is off.
 */
@RunWith(RobolectricTestRunner::class)
class TrajetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same address registers the vehicle and is put on each broadcast device, so the receiver
     * can match the connection to "Clio".
     */
    private val mac = "00:11:22:33:AA:BB"
    /**
     * One minute in milliseconds, the unit for the back-dated timestamps and the looper advances
     * below.
     */
    private val min = 60_000L

    @Before fun preparer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        Store.setActif(app, true)
        Store.setArmee(app, true)
    }

    // MainActivity's companion keeps the vehicle name between tests
    @After fun nettoyer() = MainActivity.modeConduite(app, false, null)

    /**
     * Broadcasts, notification actions and posted work run on the paused main looper, so each step
     * idles before its assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Builds the remote device for the fixed address and sends the ACL action carrying it as
     * EXTRA_DEVICE, as the system would.
     */
    private fun bt(action: String) {
        val dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, dev))
        idle()
    }
    private fun notifs() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Matches a notification by its exact title and gives null when none has it, which lets tests
     * check that a notification was removed.
     */
    private fun notif(titre: String) = notifs().firstOrNull { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" == titre }
    /**
     * Searches the actions of every posted notification for the first with this label and sends
     * its PendingIntent; first() throws if no notification offers that label.
     */
    private fun cliquer(libelle: String) {
        notifs().flatMap { it.actions.orEmpty().toList() }.first { "${it.title}" == libelle }.actionIntent.send()
        idle()
    }
    /**
     * Takes the next queued started-service intent from the shadow, so each call can see a given
     * start only once, and checks that it names TrajetService.
     */
    private fun demarre() = shadowOf(app).nextStartedService?.component?.className == TrajetService::class.java.name
    /**
     * Lists the "type" field of every stored event in order, for example ["debut", "fin"] for one
     * recorded trip.
     */
    private fun types() = Store.evenements(app).let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("type") } }

    @Test fun job4_vehiculeConnecteDeconnecte() {
        Store.ajouterVehicule(app, "Clio", mac)
        Store.setMode(app, "bluetooth")
        // With confirmation off, the connection itself should open the trip.
        Store.setConfirmation(app, false)
        bt(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertNotEquals(0L, Store.tripDebut(app))
        assertTrue(demarre())
        assertTrue(Store.modeConduite(app))
        assertNotNull(notif("Véhicule connecté : Clio"))
        // Disconnecting is expected to close the trip, remove the connected notification and leave
        // driving mode.
        bt(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertEquals(0L, Store.tripDebut(app))
        assertNull(notif("Véhicule connecté : Clio"))
        assertFalse(Store.modeConduite(app))
        // Avec confirmation : proposition, pas de trajet
        Store.setConfirmation(app, true)
        bt(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertNotNull(notif("Trajet avec Clio ?"))
        assertNotNull(notif("Véhicule connecté : Clio"))
        assertTrue(Store.modeConduite(app))
        assertEquals(0L, Store.tripDebut(app))
    }

    @Test fun job5_actionsDesNotifications() {
        // Two minutes in the past, so accepting the proposal must date the trip at ts and not at
        // the click.
        val ts = System.currentTimeMillis() - 2 * min
        Notifications.boutonsTrajet(app, "Clio")
        Notifications.proposerTrajet(app, "Clio", ts)
        cliquer("Début de trajet")
        assertTrue(Store.tripManuel(app))
        assertNotEquals(0L, Store.tripDebut(app))
        assertTrue(demarre())
        // The test expects 1234 added here to be recorded as 1.2 km when the trip ends.
        Store.ajouterKm(app, 1234f)
        cliquer("Fin de trajet")
        assertEquals(0L, Store.tripDebut(app))
        assertFalse(Store.tripManuel(app))
        // Enregistrés comme les commandes vocales
        val e = Store.evenements(app)
        assertEquals(listOf("trajet_debut", "trajet_fin"), (0..1).map { e.getJSONObject(it).getString("action") })
        assertEquals(1.2, e.getJSONObject(1).getDouble("km"), 0.0)
        // Accepting the proposal opens a trip dated at ts that is not manual, and the proposal
        // notification disappears.
        cliquer("Commencer")
        assertEquals(ts, Store.tripDebut(app))
        assertFalse(Store.tripManuel(app))
        assertNull(notif("Trajet avec Clio ?"))
    }

    private fun transition(type: Int, ilYa: Long = 0L) {
        // ilYa is in milliseconds, multiplied by 1_000_000 into nanoseconds on the
        // elapsed-realtime clock, so ilYa = min stamps the event one minute back.
        val ev = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, type, SystemClock.elapsedRealtimeNanos() - ilYa * 1_000_000)
        // An explicit intent to TransitionReceiver, carrying the result under the same extra that
        // ActivityTransitionResult.extractResult reads.
        app.sendBroadcast(Intent(app, TransitionReceiver::class.java)
            .putExtra(ActivityTransitionResult.EXTRA, ActivityTransitionResult(listOf(ev))))
        idle()
    }

    @Test fun job6_transitionsVehicule() {
        transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        val debut = Store.tripDebut(app)
        assertNotEquals(0L, debut)
        assertTrue(demarre())
        val avant = System.currentTimeMillis()
        // An exit does not close the trip at once; it only records a planned end.
        transition(ActivityTransition.ACTIVITY_TRANSITION_EXIT, min)
        // La fin prévue est l'instant de la sortie, une minute plus tôt
        assertTrue(Store.finPrevue(app) in avant - min - 5_000..System.currentTimeMillis() - min)
        // Re-entering the vehicle cancels the planned end and keeps the original start.
        transition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        assertEquals(0L, Store.finPrevue(app))
        assertEquals(debut, Store.tripDebut(app))
    }

    // Fixes 300 m apart, pas ms apart in time and in elapsed time (the shadow filters on the latter)
    private fun fix(fournisseur: String, i: Int, t: Long, pas: Long, vitesse: Float = 0f) = Location(fournisseur).apply {
        // A step of 0.0027 degrees of latitude is the 300 m gap between consecutive fixes.
        latitude = 48.85 + i * 0.0027; longitude = 2.35; accuracy = 10f
        // The wall time starts at t while the elapsed time starts at zero, and both advance by the
        // same pas per index.
        time = t + i * pas; elapsedRealtimeNanos = i * pas * 1_000_000
        // Speed is set only when positive, so fixes built with the default carry no speed at all.
        if (vitesse > 0f) speed = vitesse
    }

    @Test fun job7_trajetParDeplacement() {
        Store.setMode(app, "mouvement")
        Trajets.appliquer(app)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val t = System.currentTimeMillis()
        // The first fix, at 3 m/s, is not expected to open a trip.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0, t, min, 3f))
        idle()
        assertEquals(0L, Store.tripDebut(app))
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, t, min, 8f))
        idle()
        // The second fix, 300 m and one minute later at 8 m/s, opens the trip at that fix's time t
        // + min.
        assertEquals(t + min, Store.tripDebut(app))
    }

    /**
     * Instrumenting the app package routes its System.currentTimeMillis calls through
     * ShadowSystem, so the service's clock follows the looper advances below.
     */
    @Test @Config(instrumentedPackages = ["fr.dorvoria.temps"])
    fun job8_serviceMesureEtArret() {
        val t0 = ShadowSystem.currentTimeMillis()
        Store.setTrip(app, t0, 0f)
        // The trip is already open in Store before the service starts, so the service measures it
        // rather than opening one.
        Robolectric.buildService(TrajetService::class.java).create().startCommand(0, 1)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val looper = shadowOf(Looper.getMainLooper())
        // 4 fixes a minute apart: 0.9 km, last movement 3 min after the start
        for (i in 0..3) {
            lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, i, t0, min))
            // Each fix is followed by a minute of looper time, so after the loop the clock reads
            // t0 + 4 min while the last fix is stamped t0 + 3 min.
            looper.idleFor(Duration.ofMinutes(1))
        }
        // Three 300 m gaps give 0.9 km, within the 0.02 tolerance.
        assertEquals(0.9f, Store.tripKm(app), 0.02f)
        // The clock reaches t0 + 7 min, four minutes without movement, and the trip must still be
        // open with no planned end.
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(0L, Store.finPrevue(app))
        assertEquals(t0, Store.tripDebut(app))
        // ARRET_MS still: planned end = last movement, already ARRET_MS old, so the trip closes
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(0L, Store.tripDebut(app))
        assertEquals(listOf("debut", "fin"), types())
        // A zero delta means the recorded distance is exactly 0.9, not the raw float sum.
        assertEquals(0.9, Store.evenements(app).getJSONObject(1).getDouble("km"), 0.0)
    }

    @Test fun job9_enregistrementEtPassager() {
        val t = System.currentTimeMillis()
        Store.setVoix(app, true)
        Store.setTrip(app, t - 2 * min, 5f)
        // A 2-minute, 5 km trip and then a 10-minute, 0.4 km trip are both expected to leave no
        // event.
        Trajets.terminer(app, t)
        Store.setTrip(app, t - 10 * min, 0.4f)
        Trajets.terminer(app, t)
        assertEquals(listOf<String>(), types())
        // As a passenger the 10-minute, 2 km trip is recorded, but no speech engine is ever
        // created.
        Store.setRoleTrajet(app, "passager", "")
        Store.setTrip(app, t - 10 * min, 2f)
        Trajets.terminer(app, t)
        assertEquals(listOf("debut", "fin"), types())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Conducteur : le bilan est dit et gardé comme dernier trajet
        Store.setRoleTrajet(app, "", "")
        Store.setTrip(app, t - 10 * min, 2f)
        Trajets.terminer(app, t)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // Speech waits for the engine, so the test reports a successful init before reading what
        // was said.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNotNull(shadowOf(tts).lastSpokenText)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ecran(ctl.get()).contains("\nDernier trajet : 10 minutes, 2 kilomètres.\n"))
        // An open trip started 12 minutes ago with 3 km.
        Store.setTrip(app, System.currentTimeMillis() - 12 * min, 3f)
        // The test expects reveiller, once the looper runs, to bring the on-screen text up to
        // date.
        MainActivity.reveiller(); idle()
        assertTrue(ecran(ctl.get()).contains("\nTrajet en cours : 12 minutes, 3 kilomètres.\n"))
        // Runs the rest of the activity lifecycle so it does not outlive the test.
        ctl.pause().stop().destroy()
    }

    @Test fun job9_refusDuTelephone() {
        val refus = object : ContextWrapper(app) {
            // Imitates a phone that refuses to start the foreground service.
            override fun startForegroundService(service: Intent) = throw IllegalStateException("refus")
        }
        // When the service cannot start, no trip is left open in Store, and debuterManuel reports
        // false.
        Trajets.debuter(refus, System.currentTimeMillis())
        assertEquals(0L, Store.tripDebut(app))
        assertFalse(Trajets.debuterManuel(refus))
        assertEquals(0L, Store.tripDebut(app))
        assertFalse(Store.tripManuel(app))
        // Location refused: the service closes the trip it was started for
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Store.setTrip(app, System.currentTimeMillis(), 1f)
        Store.setTripManuel(app, true)
        Robolectric.buildService(TrajetService::class.java).create().startCommand(0, 1)
        assertEquals(0L, Store.tripDebut(app))
        assertFalse(Store.tripManuel(app))
    }

    @Test fun job9_manuelPauseEtDebutsIgnores() {
        val t = System.currentTimeMillis()
        assertTrue(Trajets.debuterManuel(app))
        // A manual trip survives an automatic end and disarming.
        Trajets.terminer(app, t + 10 * min)
        Store.setArmee(app, false)
        Trajets.appliquer(app)
        assertNotEquals(0L, Store.tripDebut(app))
        Trajets.terminerManuel(app)
        // While disarmed, and below while inactive, debuter is ignored; it opens a trip only when
        // both flags are on.
        Trajets.debuter(app, t)
        assertEquals(0L, Store.tripDebut(app))
        Store.setArmee(app, true)
        Store.setActif(app, false)
        Trajets.debuter(app, t)
        assertEquals(0L, Store.tripDebut(app))
        Store.setActif(app, true)
        Trajets.debuter(app, t)
        assertEquals(t, Store.tripDebut(app))
        Store.setArmee(app, false)
        // Disarming closes an automatic trip, unlike the manual one above.
        Trajets.appliquer(app)
        assertEquals(0L, Store.tripDebut(app))
    }
}
