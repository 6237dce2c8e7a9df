/*
 * Posts the notifications of a connected vehicle: the trip buttons (start and end of a manual
 * trip) and the proposal to start a trip at the connection time. Their actions reach the nested
 * Recepteur, declared in the manifest, which hands them on to Trajets and records the manual trip
 * buttons as the matching voice commands do.
 */
package fr.dorvoria.temps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/** Notifications du véhicule connecté : boutons de trajet et proposition de trajet. */
object Notifications {
    private const val CANAL = "vehicule"
    // TrajetService utilise l'id 1 et VoixService l'id 2.
    private const val ID_BOUTONS = 3
    private const val ID_PROPOSITION = 4
    private const val DEBUT = "fr.dorvoria.temps.DEBUT_TRAJET"
    private const val FIN = "fr.dorvoria.temps.FIN_TRAJET"
    private const val COMMENCER = "fr.dorvoria.temps.COMMENCER_TRAJET"
    private const val IGNORER = "fr.dorvoria.temps.IGNORER_TRAJET"
    private const val EXTRA_TS = "ts"

    /** Reçoit les actions des notifications. */
    class Recepteur : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                // Enregistrés comme les commandes vocales du même nom.
                DEBUT -> {
                    Trajets.debuterManuel(c)
                    Store.ajouter(c, "commande", System.currentTimeMillis(), null, action = "trajet_debut")
                }
                FIN -> Store.ajouter(c, "commande", System.currentTimeMillis(), Trajets.terminerManuel(c), action = "trajet_fin")
                COMMENCER -> {
                    effacerProposition(c)
                    // Le trajet commence à l'heure de la connexion, pas à celle du clic.
                    Trajets.debuter(c, intent.getLongExtra(EXTRA_TS, System.currentTimeMillis()))
                }
                IGNORER -> effacerProposition(c)
            }
        }
    }

    private fun nm(c: Context): NotificationManager {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CANAL, "Véhicule connecté", NotificationManager.IMPORTANCE_HIGH))
        return nm
    }

    private fun bouton(c: Context, titre: String, action: String, code: Int, ts: Long = 0L): Notification.Action {
        val intent = Intent(c, Recepteur::class.java).setAction(action).putExtra(EXTRA_TS, ts)
        val pi = PendingIntent.getBroadcast(c, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(Icon.createWithResource(c, android.R.drawable.ic_media_play), titre, pi).build()
    }

    fun boutonsTrajet(c: Context, nom: String) {
        nm(c).notify(ID_BOUTONS, Notification.Builder(c, CANAL)
            .setContentTitle("Véhicule connecté : $nom")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .addAction(bouton(c, "Début de trajet", DEBUT, 10))
            .addAction(bouton(c, "Fin de trajet", FIN, 11))
            .build())
    }

    fun effacerBoutonsTrajet(c: Context) = nm(c).cancel(ID_BOUTONS)

    fun proposerTrajet(c: Context, nom: String, ts: Long) {
        nm(c).notify(ID_PROPOSITION, Notification.Builder(c, CANAL)
            .setContentTitle("Trajet avec $nom ?")
            .setContentText("Commencer le trajet à l'heure de la connexion.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .addAction(bouton(c, "Commencer", COMMENCER, 12, ts))
            .addAction(bouton(c, "Ignorer", IGNORER, 13))
            .build())
    }

    fun effacerProposition(c: Context) = nm(c).cancel(ID_PROPOSITION)
}
