/*
 * Runs as a foreground location service that measures the distance driven during a trip.
 * onStartCommand shows an ongoing notification, requests high-accuracy fixes delivered on the main
 * looper and schedules a 30-second watchdog. rappel filters each fix and adds accepted distances
 * through Store.ajouterKm, records the time of the last movement and clears any planned end.
 * surveillance sets a planned end once nothing has moved for ARRET_MS and lets
 * Trajets.verifierArret decide whether to close the trip. Both callbacks share derniere and
 * derniereBouge on the main thread, and onDestroy unregisters them.
 */
package fr.dorvoria.temps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class TrajetService : Service() {

    private lateinit var client: FusedLocationProviderClient
    /**
     * Origin for the next distance; null until the first usable fix, which only seeds it.
     */
    private var derniere: Location? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts at service creation, so a trip that never moves is counted as still from that moment.
     */
    @Volatile private var derniereBouge = System.currentTimeMillis()

    private val surveillance = object : Runnable {
        override fun run() {
            val ctx = applicationContext
            // Immobile depuis assez longtemps : la fin prévue est l'instant du dernier mouvement
            if (!Store.tripManuel(ctx) && Store.finPrevue(ctx) == 0L &&
                System.currentTimeMillis() - derniereBouge >= Trajets.ARRET_MS) {
                Store.setFinPrevue(ctx, derniereBouge)
            }
            // Runs on every tick, manual trips included; the trip ends only once the stored
            // planned end is ARRET_MS old.
            Trajets.verifierArret(ctx)
            // Reschedules itself every 30 s until removeCallbacks in onDestroy or onStartCommand.
            handler.postDelayed(this, 30_000)
        }
    }

    private val rappel = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            for (loc in r.locations) {
                // Fixes worse than 50 m are dropped and do not become the origin; fixes without
                // accuracy are kept.
                if (loc.hasAccuracy() && loc.accuracy > 50f) continue
                val p = derniere
                if (p != null) {
                    val d = p.distanceTo(loc)
                    val dt = (loc.time - p.time) / 1000f
                    // Accepted below 70 m/s and from 5 m: 300 m in 10 s is 30 m/s, so 300 m is
                    // added.
                    if (dt > 0 && d / dt < 70f && d >= 5f) {
                        Store.ajouterKm(applicationContext, d)
                        derniereBouge = System.currentTimeMillis()
                        // Any movement cancels a pending planned end, so the stop detection
                        // restarts.
                        if (Store.finPrevue(applicationContext) != 0L) Store.setFinPrevue(applicationContext, 0L)
                    } else if (dt > 0 && d / dt >= 70f) {
                        // Vitesse invraisemblable : saut GPS, le point est écarté
                        continue
                    }
                }
                // Reached for accepted moves, moves under 5 m and non-increasing times, so jitter
                // resets the origin without adding distance.
                derniere = loc
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        client = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Created on every start; creating a channel with an existing id does not duplicate it.
        nm.createNotificationChannel(
            NotificationChannel("trajet", "Trajet en cours", NotificationManager.IMPORTANCE_LOW)
        )
        val notif = Notification.Builder(this, "trajet")
            .setContentTitle("Trajet en cours")
            .setContentText("Les kilomètres sont mesurés pour votre note de temps.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true).build()
        // The location service type overload exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notif)
        }
        try {
            // At most every 10 s, at least 5 s apart, and only after 25 m of movement.
            client.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000)
                    .setMinUpdateIntervalMillis(5_000).setMinUpdateDistanceMeters(25f).build(),
                rappel, Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Store.journal(applicationContext, "Pas d'autorisation de localisation : trajet abandonné")
            // Without location permission the trip is closed: manual without summary, automatic at
            // the current time.
            if (Store.tripManuel(applicationContext)) Trajets.terminerManuel(applicationContext, avecBilan = false)
            else Trajets.terminer(applicationContext, System.currentTimeMillis())
            stopSelf()
        }
        // Removing first keeps a single watchdog when onStartCommand runs again on the same
        // instance.
        handler.removeCallbacks(surveillance)
        handler.postDelayed(surveillance, 30_000)
        // Asks the system to recreate the service after it is killed; the null intent is accepted.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(surveillance)
        client.removeLocationUpdates(rappel)
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null
}
