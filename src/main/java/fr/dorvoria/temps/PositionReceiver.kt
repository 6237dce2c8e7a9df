/*
 * Receives the low-power location fixes that Trajets.appliquer registers in "mouvement" mode. A fix
 * moving at driving speed while no trip runs starts an automatic trip at that fix's time; anything
 * else is ignored.
 */
package fr.dorvoria.temps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult

/** Détection d'un trajet par le déplacement (positions basse consommation). */
class PositionReceiver : BroadcastReceiver() {

    companion object {
        /** Vitesse de conduite (m/s), environ 25 km/h. */
        const val VITESSE_CONDUITE = 25f / 3.6f
    }

    override fun onReceive(c: Context, intent: Intent) {
        if (!LocationResult.hasResult(intent)) return
        val fix = LocationResult.extractResult(intent)?.lastLocation ?: return
        // Un trajet en cours, ou une position sans vitesse de conduite, ne change rien.
        if (Store.tripDebut(c) != 0L || !fix.hasSpeed() || fix.speed < VITESSE_CONDUITE) return
        Store.journal(c, "Déplacement détecté : ${"%.0f".format(fix.speed * 3.6f)} km/h")
        Trajets.debuter(c, fix.time)
    }
}
