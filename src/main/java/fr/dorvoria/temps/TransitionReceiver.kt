/*
 * Turns activity-recognition transition broadcasts into trip tracking, ignoring everything except
 * in-vehicle events. Each kept event is logged in the Store journal and dated in wall-clock time.
 * It then starts a trip, cancels a pending end or records a planned end, depending on whether
 * Store.tripDebut reports a trip already running.
 */
package fr.dorvoria.temps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/** Reçoit les changements d'activité du système (Transition API) et pilote Trajets. */
class TransitionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val resultat = ActivityTransitionResult.extractResult(intent) ?: return
        val maintenant = System.currentTimeMillis()
        for (ev in resultat.transitionEvents) {
            if (ev.activityType != DetectedActivity.IN_VEHICLE) continue
            Store.journal(c, "Système : " +
                if (ev.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) "entrée en véhicule"
                else "sortie du véhicule")
            // The event's age is boot-elapsed time now minus the event's stamp, in ns; dividing by
            // 1_000_000 gives ms. An event 2.5 s old gives 2_500_000_000 ns, so il = maintenant −
            // 2500.
            val il = maintenant - (SystemClock.elapsedRealtimeNanos() - ev.elapsedRealTimeNanos) / 1_000_000
            // An exit with no trip running is ignored.
            if (ev.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                // Trajet déjà en cours : on annule la fin prévue au lieu d'en débuter un nouveau.
                if (Store.tripDebut(c) != 0L) Store.setFinPrevue(c, 0L) else Trajets.debuter(c, il)
            } else if (ev.transitionType == ActivityTransition.ACTIVITY_TRANSITION_EXIT &&
                Store.tripDebut(c) != 0L
            ) Store.setFinPrevue(c, il)
        }
    }
}
