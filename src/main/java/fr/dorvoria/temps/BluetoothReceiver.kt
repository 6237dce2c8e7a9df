/*
 * Reacts to Bluetooth link connections and disconnections, using settings from Store. While a
 * detection window is open, the first connected device is only recorded as a vehicle candidate.
 * When the app is active and the device is a registered vehicle, a connection shows the trip
 * buttons, driving mode and voice listening, and a disconnection removes them. Trips start on
 * connection only in bluetooth mode with an open day, and end on any disconnection while the day
 * is open.
 */
package fr.dorvoria.temps

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject

// ── Connexions Bluetooth ──────────────────────────────────────────────────────
class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // From API 33 the typed getParcelableExtra is used, and earlier releases fall back to the
        // deprecated form.
        val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // Reading the address can throw SecurityException. If no address is obtained, the
        // broadcast is ignored, while an unreadable name falls back to the address.
        val mac = try { dev?.address } catch (e: SecurityException) { null } ?: return
        val nomBrut = try { dev?.name } catch (e: SecurityException) { null} ?: mac
        val maintenant = System.currentTimeMillis()

        // Détection d'appareil pour « désigner un véhicule » : s'active seulement après « détection appareil »
        if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED && Store.detectionJusqua(c) > maintenant) {
            // Closing the window at once makes only the first connection inside it the candidate.
            Store.setDetectionJusqua(c, 0)
            Store.setCandidat(c, JSONObject().put("nom", nomBrut).put("mac", mac).toString())
            Store.journal(c, "Détection : appareil connecté « $nomBrut »")
            MainActivity.btMaj()
            return
        }

        // Activité propre aux véhicules désignés (boutons posés / retirés)
        if (Store.actif(c) && Store.estVehicule(c, mac)) {
            val nom = Store.nomVehicule(c, mac) ?: nomBrut
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    Notifications.boutonsTrajet(c, nom)
                    MainActivity.modeConduite(c, true, nom)
                    VoixService.reprendre(c, "véhicule connecté : dites « début de trajet »")
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    Notifications.effacerBoutonsTrajet(c)
                    MainActivity.modeConduite(c, false, null)
                }
            }

            // En mode bluetooth : une connexion déclenche le début du trajet
            if (Store.mode(c) == "bluetooth" && intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                // Aucun trajet ne démarre d'une connexion si la journée est fermée ou en pause
                if (!Store.armee(c)) {
                    Store.journal(c, "Connexion à $nom ignorée : journée non ouverte ou en pause")
                    return
                }
                // A non-zero start time means a trip is already running, so a reconnection does
                // not restart it.
                if (Store.tripDebut(c) != 0L) return    // trajet déjà en cours
                if (Store.confirmation(c))
                    Notifications.proposerTrajet(c, nom, maintenant)
                else
                    Trajets.debuter(c, maintenant)      // confirmation inactive : direct
            }
            if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                Notifications.effacerProposition(c)     // proposition périmée
                if (Store.armee(c)) Trajets.terminer(c, maintenant)
            }
        }
    }
}
