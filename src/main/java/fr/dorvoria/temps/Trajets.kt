/*
 * Drives the trip lifecycle for time notes. It opens automatic or manual trips by recording a
 * start in Store and launching TrajetService. It closes them with a voice summary or a suspension,
 * and registers activity-transition and low-power location broadcasts while the day is armed in
 * "mouvement" mode. Automatic trips end through terminer, directly or through verifierArret once a
 * planned end is ARRET_MS old. Manual trips end only through terminerManuel, and automatic ending
 * ignores them. Only an automatic trip of at least 3 minutes and 0.5 km is saved, as a start entry
 * and an end entry.
 */
package fr.dorvoria.temps

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

object Trajets {

    const val DUREE_MIN_MS = 3 * 60_000L
    const val KM_MIN = 0.5f
    const val ARRET_MS = 5 * 60_000L
    /**
     * The manual threshold only decides whether a summary is spoken; manual trips are never saved
     * here.
     */
    const val KM_MIN_MANUEL = 0.3f

    fun debuter(c: Context, ts: Long, kmInitial: Float = 0f) {
        if (!Store.armee(c) || !Store.actif(c)) {
            Store.journal(c, "Début ignoré : " + if (!Store.armee(c)) "journée non ouverte ou en pause" else "trajets automatiques désactivés")
            return
        }
        // A running trip, automatic or manual, is left as is, so repeated vehicle entries do not
        // reset its start or distance.
        if (Store.tripDebut(c) != 0L) return
        if (Store.roleTrajet(c) == "passager") {
            Store.journal(c, "Début ignoré : vous êtes passager (mode manuel)")
            return
        }
        // The role is checked before being cleared, so a passenger choice blocks the start rather
        // than being wiped.
        Store.setRoleTrajet(c, "", "")
        Store.setTrip(c, ts, kmInitial)
        Store.setTripManuel(c, false)
        // If the system refuses the foreground start, the start is rolled back so no trip looks
        // open.
        try {
            c.startForegroundService(Intent(c, TrajetService::class.java))
            Store.journal(c, "Trajet automatique commencé")
        } catch (e: Exception) {
            Store.setTrip(c, 0L, 0f)
            Store.journal(c, "Démarrage du suivi refusé par le téléphone : " + e.javaClass.simpleName)
        }
    }

    fun debuterManuel(c: Context): Boolean {
        // A running automatic trip becomes manual, keeping its start and distance, with no second
        // service start.
        if (Store.tripDebut(c) != 0L) {
            Store.setTripManuel(c, true)
            return true
        }
        Store.setRoleTrajet(c, "", "")
        Store.setTrip(c, System.currentTimeMillis(), 0f)
        Store.setTripManuel(c, true)
        // Returns false only when the service could not start, after rolling back the trip and the
        // manual flag.
        return try {
            c.startForegroundService(Intent(c, TrajetService::class.java))
            Store.journal(c, "Trajet manuel commencé")
            true
        } catch (e: Exception) {
            Store.setTrip(c, 0L, 0f)
            Store.setTripManuel(c, false)
            Store.journal(c, "Suivi manuel refusé par le téléphone : " + e.javaClass.simpleName)
            false
        }
    }

    /**
     * Reads distance and start before clearing them. With no trip, the duration is 0 and
     * VoixService.suspendre is called. The return is rounded to one decimal: 2.46 km gives 24.6,
     * then 25.0, then 2.5.
     */
    fun terminerManuel(c: Context, avecBilan: Boolean = true): Double {
        val km = Store.tripKm(c)
        val debut = Store.tripDebut(c)
        Store.setTrip(c, 0L, 0f)
        Store.setTripManuel(c, false)
        c.stopService(Intent(c, TrajetService::class.java))
        val duree = if (debut != 0L) System.currentTimeMillis() - debut else 0L
        if (avecBilan && debut != 0L && km >= KM_MIN_MANUEL) {
            VoixService.bilan(c, duree, km)
        } else {
            VoixService.suspendre(c, "fin de trajet")
        }
        Store.journal(c, "Trajet manuel terminé : ${"%.1f".format(km)} km")
        return Math.rint(km * 10.0) / 10.0
    }

    fun terminer(c: Context, ts: Long) {
        val debut = Store.tripDebut(c)
        // Manual trips are ignored, so verifierArret and appliquer cannot close them.
        if (debut == 0L || Store.tripManuel(c)) return
        val km = Store.tripKm(c)
        Store.setTrip(c, 0L, 0f)
        c.stopService(Intent(c, TrajetService::class.java))
        // From verifierArret, ts is the last movement, so the wait before stopping is excluded:
        // start 9:00, last move 9:20 gives 20 min.
        val duree = ts - debut
        val valide = duree >= DUREE_MIN_MS && km >= KM_MIN
        // A passenger gets no summary, but a valid trip is still saved.
        if (valide && Store.roleTrajet(c) != "passager") {
            VoixService.bilan(c, duree, km)
        } else {
            VoixService.suspendre(c, "fin de trajet")
        }

        if (valide) {
            Store.ajouter(c, "debut", debut, null)
            Store.ajouter(c, "fin", ts, Math.rint(km * 10.0) / 10.0)
            Store.journal(c, "Trajet automatique enregistré : ${"%.1f".format(km)} km")
            MainActivity.reveiller()
            return
        }
        // Minutes use integer division: 150000 ms shows as 2 min.
        Store.journal(c, "Trajet automatique ignoré (trop court : ${"%.1f".format(km)} km, ${duree / 60000} min)")
    }

    fun verifierArret(c: Context, maintenant: Long = System.currentTimeMillis()) {
        val finPrevue = Store.finPrevue(c)
        // The trip is closed at the planned end, not at the time of the check.
        if (finPrevue != 0L && maintenant - finPrevue >= ARRET_MS) {
            terminer(c, finPrevue)
        }
    }

    /**
     * Request codes 0 and 1 keep the two broadcasts apart; rebuilding the same one lets removal
     * match registration.
     */
    private fun intentTransitions(c: Context): PendingIntent =
        PendingIntent.getBroadcast(
            c, 0, Intent(c, TransitionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    private fun intentPosition(c: Context): PendingIntent =
        PendingIntent.getBroadcast(
            c, 1, Intent(c, PositionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    /**
     * Registers or removes both broadcasts on each call, depending on activity, armed state and
     * mode "mouvement".
     */
    fun appliquer(c: Context) {
        val client = ActivityRecognition.getClient(c)
        if (Store.actif(c) && Store.armee(c) && Store.mode(c) == "mouvement") {
            // Entrée et sortie d'un véhicule
            val transitions = listOf(
                ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                ActivityTransition.ACTIVITY_TRANSITION_EXIT
            ).map {
                ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.IN_VEHICLE)
                    .setActivityTransition(it)
                    .build()
            }
            // Each registration is caught on its own, so a refused permission does not block the
            // other.
            try {
                client.requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), intentTransitions(c))
            } catch (e: SecurityException) {
                Store.journal(c, "Activité physique refusée : détection par déplacement seulement")
            }
            try {
                // Cheaper than the service's request: balanced power, every 30 s, only after 100
                // m.
                LocationServices.getFusedLocationProviderClient(c).requestLocationUpdates(
                    LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30_000)
                        .setMinUpdateDistanceMeters(100f).build(),
                    intentPosition(c)
                )
            } catch (e: SecurityException) {
                Store.journal(c, "Localisation refusée : aucun trajet ne pourra être détecté")
            }
        } else {
            try {
                client.removeActivityTransitionUpdates(intentTransitions(c))
            } catch (e: SecurityException) {
            }
            try {
                LocationServices.getFusedLocationProviderClient(c).removeLocationUpdates(intentPosition(c))
            } catch (e: SecurityException) {
            }
        }
        // Journée fermée ou en pause : un trajet automatique en cours est clos
        if (!Store.armee(c) && Store.tripDebut(c) != 0L && !Store.tripManuel(c)) {
            // Manual trips are kept through a pause; an automatic one ends at the current time.
            terminer(c, System.currentTimeMillis())
        }
    }
}
