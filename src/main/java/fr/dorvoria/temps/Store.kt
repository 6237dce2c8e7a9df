/*
 * Keeps the app's settings and running state in one private SharedPreferences file named "ndf":
 * every getter supplies a default for a missing key, and every setter writes with apply(). Two
 * kinds of data are held as JSON text. The vehicle list migrates the old single MAC key on first
 * write. The event queue is appended by ajouter with a rising id and emptied entry by entry by
 * acquitter. Methods that read, change and rewrite a whole JSON value are @Synchronized on the
 * object, so callers in the same process do not interleave there. Trip state flows from setTrip
 * through ajouterKm to setDernierTrajet.
 */
package fr.dorvoria.temps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Réglages persistants (préférences partagées). */
object Store {
    /**
     * Always goes through applicationContext, so any Context (activity, service, receiver) reaches
     * the same file. apply() commits in the background, but the new value is visible to reads in
     * the same process at once.
     */
    private fun p(c: Context) = c.applicationContext.getSharedPreferences("ndf", Context.MODE_PRIVATE)

    /**
     * Null when no URL was ever stored.
     */
    fun url(c: Context): String? = p(c).getString("url", null)
    fun setUrl(c: Context, v: String?) { p(c).edit().putString("url", v).apply() }

    fun actif(c: Context): Boolean = p(c).getBoolean("actif", false)
    fun setActif(c: Context, v: Boolean) { p(c).edit().putBoolean("actif", v).apply() }

    // "mouvement" ou "bluetooth"
    fun mode(c: Context): String = p(c).getString("mode", "mouvement") ?: "mouvement"
    /**
     * Any value other than "bluetooth" is stored as "mouvement", so mode() only ever returns one
     * of those two strings.
     */
    fun setMode(c: Context, v: String) { p(c).edit().putString("mode", if (v == "bluetooth") "bluetooth" else "mouvement").apply() }

    // langue : fr, en, es, de
    fun langue(c: Context): String = p(c).getString("langue", "fr") ?: "fr"
    /**
     * Codes outside en, es and de are stored as "fr"; for example "it" becomes "fr".
     */
    fun setLangue(c: Context, v: String) { p(c).edit().putString("langue", if (v in listOf("en", "es", "de")) v else "fr").apply() }

    // adresse MAC Bluetooth du véhicule (legacy : migrée dans la liste des véhicules)
    fun vehicule(c: Context): String = p(c).getString("vehicule", "") ?: ""
    fun setVehicule(c: Context, v: String) { p(c).edit().putString("vehicule", v).apply() }

    // plusieurs véhicules : liste JSON [{nom, mac}]
    @Synchronized
    fun vehicules(c: Context): JSONArray {
        // A key that was never written falls back to "[]", which parses to an empty list.
        val arr = JSONArray(p(c).getString("vehicules", "[]"))
        val legacy = vehicule(c)
        // When the stored list is empty but the old single MAC is set, a one-entry list named "Mon
        // véhicule" is returned. It is only in memory and is written only when ajouterVehicule or
        // retirerVehicule saves.
        if (arr.length() == 0 && legacy.isNotEmpty()) arr.put(JSONObject().put("nom", "Mon véhicule").put("mac", legacy))
        return arr
    }

    fun nomVehicule(c: Context, mac: String): String? {
        val arr = vehicules(c)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Matching ignores case, so "aa:bb:…" finds "AA:BB:…". The first match wins.
            if (o.getString("mac").equals(mac, true)) return o.getString("nom")
        }
        return null
    }

    fun estVehicule(c: Context, mac: String): Boolean = nomVehicule(c, mac) != null

    @Synchronized
    fun ajouterVehicule(c: Context, nom: String, mac: String) {
        // The list is rebuilt without any entry that has the same MAC. Adding a known MAC
        // therefore renames it and moves it to the end, with no duplicate.
        val arr = JSONArray()
        val actuels = vehicules(c)
        for (i in 0 until actuels.length()) if (!actuels.getJSONObject(i).getString("mac").equals(mac, true)) arr.put(actuels.getJSONObject(i))
        // The name is trimmed, blank becomes "Mon véhicule", and it is cut to 40 characters. The
        // MAC is stored exactly as given.
        arr.put(JSONObject().put("nom", nom.trim().ifEmpty { "Mon véhicule" }.take(40)).put("mac", mac))
        // Clearing the old key at the same time as saving the list stops vehicules() from
        // rebuilding the migrated entry later.
        p(c).edit().putString("vehicules", arr.toString()).putString("vehicule", "").apply()
    }

    @Synchronized
    fun retirerVehicule(c: Context, mac: String) {
        // If the old MAC was the only vehicle, vehicules() supplied it and the filter drops it.
        // With the old key also cleared, the removal lasts. An unknown MAC still saves the list,
        // which migrates any old entry.
        val arr = JSONArray()
        val actuels = vehicules(c)
        for (i in 0 until actuels.length()) if (!actuels.getJSONObject(i).getString("mac").equals(mac, true)) arr.put(actuels.getJSONObject(i))
        p(c).edit().putString("vehicules", arr.toString()).putString("vehicule", "").apply()
    }

    /**
     * Defaults to true when never set.
     */
    fun confirmation(c: Context): Boolean = p(c).getBoolean("confirmation", true)
    fun setConfirmation(c: Context, v: Boolean) { p(c).edit().putBoolean("confirmation", v).apply() }

    // détection véhicule : valable jusqu'à ce timestamp
    fun detectionJusqua(c: Context): Long = p(c).getLong("detectionJusqua", 0L)
    fun setDetectionJusqua(c: Context, ts: Long) { p(c).edit().putLong("detectionJusqua", ts).apply() }

    fun candidat(c: Context): String = p(c).getString("candidat", "") ?: ""
    fun setCandidat(c: Context, json: String) { p(c).edit().putString("candidat", json).apply() }

    // liste JSON des appareils connectés
    fun connectes(c: Context): String = p(c).getString("connectes", "[]") ?: "[]"
    fun setConnectes(c: Context, json: String) { p(c).edit().putString("connectes", json).apply() }

    fun armee(c: Context): Boolean = p(c).getBoolean("armee", false)
    fun setArmee(c: Context, v: Boolean) { p(c).edit().putBoolean("armee", v).apply() }

    // trajet en cours : début (0 = aucun) et kilométrage accumulé
    fun tripDebut(c: Context): Long = p(c).getLong("tripDebut", 0L)
    /**
     * Kept as a Float, so very long trips lose small fractions when ajouterKm adds to it.
     */
    fun tripKm(c: Context): Float = p(c).getFloat("tripKm", 0f)
    // mémorise le dernier trajet (durée, km, horodatage)
    fun setDernierTrajet(c: Context, dureeMs: Long, km: Double, ts: Long) {
        // km is narrowed to Float here; dernierTrajetKm widens it back, so the value read back can
        // differ slightly in its last digits.
        p(c).edit().putLong("dtDuree", dureeMs).putFloat("dtKm", km.toFloat()).putLong("dtTs", ts).apply()
    }
    fun dernierTrajetTs(c: Context): Long = p(c).getLong("dtTs", 0L)
    fun dernierTrajetDuree(c: Context): Long = p(c).getLong("dtDuree", 0L)
    fun dernierTrajetKm(c: Context): Double = p(c).getFloat("dtKm", 0f).toDouble()
    fun finPrevue(c: Context): Long = p(c).getLong("finPrevue", 0L)
    // pose le début du trajet et remet à zéro la fin prévue
    fun setTrip(c: Context, debut: Long, km: Float) {
        // Passing debut 0 marks that no trip is running. finPrevue is always reset, even when a
        // trip starts.
        p(c).edit().putLong("tripDebut", debut).putFloat("tripKm", km).putLong("finPrevue", 0L).apply()
    }

    // annonces vocales (désactivées par défaut)
    fun voix(c: Context): Boolean = p(c).getBoolean("voix", false)
    fun setVoix(c: Context, v: Boolean) { p(c).edit().putBoolean("voix", v).apply() }

    // écoute en continu (désactivée par défaut)
    fun veilleTotale(c: Context): Boolean = p(c).getBoolean("veilleTotale", false)
    fun setVeilleTotale(c: Context, v: Boolean) { p(c).edit().putBoolean("veilleTotale", v).apply() }

    fun voixSuspendue(c: Context): Boolean = p(c).getBoolean("voixSuspendue", false)
    fun setVoixSuspendue(c: Context, v: Boolean) { p(c).edit().putBoolean("voixSuspendue", v).apply() }
    // reprise de la voix (désactivée par défaut)
    fun repriseVoix(c: Context): Boolean = p(c).getBoolean("repriseVoix", false)
    fun setRepriseVoix(c: Context, v: Boolean) { p(c).edit().putBoolean("repriseVoix", v).apply() }
    // micro Bluetooth (désactivé par défaut)
    fun micBt(c: Context): Boolean = p(c).getBoolean("micBt", false)
    fun setMicBt(c: Context, v: Boolean) { p(c).edit().putBoolean("micBt", v).apply() }
    fun modeConduite(c: Context): Boolean = p(c).getBoolean("modeConduite", false)
    fun setModeConduite(c: Context, v: Boolean) { p(c).edit().putBoolean("modeConduite", v).apply() }

    // menu demandé, question de l'objet (activée par défaut) et dernière erreur vocale
    fun menuDemande(c: Context): String = p(c).getString("menuDemande", "") ?: ""
    fun setMenuDemande(c: Context, m: String) { p(c).edit().putString("menuDemande", m).apply() }
    fun questionObjet(c: Context): Boolean = p(c).getBoolean("questionObjet", true)
    fun setQuestionObjet(c: Context, v: Boolean) { p(c).edit().putBoolean("questionObjet", v).apply() }
    fun voixErreur(c: Context): String = p(c).getString("voixErreur", "") ?: ""
    fun setVoixErreur(c: Context, m: String) { p(c).edit().putString("voixErreur", m).apply() }

    // ajoute une distance (mètres) au kilométrage du trajet en cours
    fun ajouterKm(c: Context, metres: Float) {
        // Metres become kilometres before adding; for example 250 m adds 0.25 to the stored total.
        val km = tripKm(c) + metres / 1000f
        p(c).edit().putFloat("tripKm", km).apply()
    }

    // rôle du trajet et noms de l'équipage ; expire après 3 h
    fun roleTrajet(c: Context): String {
        val a = p(c).getLong("roleA", 0L)
        // roleA is set by setRoleTrajet. For example, a role set at 10:00 reads as "" from 13:00
        // onward (3 × 3 600 000 = 10 800 000 ms).
        if (a == 0L || System.currentTimeMillis() - a >= 3 * 3600_000L) return ""
        return p(c).getString("roleTrajet", "") ?: ""
    }
    fun equipageNoms(c: Context): String {
        // même expiration que roleTrajet (3 h)
        if (roleTrajet(c) == "") return ""
        return p(c).getString("equipageNoms", "") ?: ""
    }
    fun setRoleTrajet(c: Context, role: String, noms: String) {
        // An empty role stores roleA = 0, so roleTrajet and equipageNoms both return "" at once.
        // Any other role restarts the 3 h window.
        p(c).edit().putString("roleTrajet", role).putString("equipageNoms", noms)
            .putLong("roleA", if (role.isEmpty()) 0L else System.currentTimeMillis()).apply()
    }
    // trajet démarré à la main
    fun tripManuel(c: Context): Boolean = p(c).getBoolean("tripManuel", false)
    fun setTripManuel(c: Context, v: Boolean) { p(c).edit().putBoolean("tripManuel", v).apply() }
    fun setFinPrevue(c: Context, ts: Long) { p(c).edit().putLong("finPrevue", ts).apply() }

    // journal d'activité, limité aux 40 dernières lignes
    @Synchronized
    fun journal(c: Context, message: String) {
        // The time is formatted in the device's default time zone.
        val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE)
        // Splitting an empty string gives one blank item, and the filter removes it, so the first
        // call starts from an empty list.
        val lignes = (p(c).getString("journal", "") ?: "").split("\n").filter { it.isNotBlank() }.toMutableList()
        lignes.add("${fmt.format(Date())} $message")
        // Only the last 40 lines are kept. A message that contains "\n" counts as several lines on
        // the next call.
        p(c).edit().putString("journal", lignes.takeLast(40).joinToString("\n")).apply()
    }
    fun lireJournal(c: Context): String = p(c).getString("journal", "") ?: ""

    // ── File d'événements en attente d'envoi (max 200) ──
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /**
     * Each call parses a new copy. Changing the returned array does not change what is stored.
     */
    @Synchronized
    fun evenements(c: Context): JSONArray = JSONArray(p(c).getString("file", "[]"))

    @Synchronized
    fun ajouter(c: Context, type: String, ms: Long, km: Double?, action: String? = null, texte: String? = null) {
        // Ids come from the "seq" counter, not from the queue size. The first id is 1, and ids
        // keep rising after acquitted events are removed.
        val id = p(c).getLong("seq", 0L) + 1
        val arr = evenements(c)
        // ts is ISO-8601 in UTC with milliseconds; for example 0 ms gives
        // "1970-01-01T00:00:00.000Z".
        val o = JSONObject().put("id", id).put("type", type).put("ts", iso(ms))
        // Null optional values are left out of the object rather than stored as JSON null.
        if (km != null) o.put("km", km)
        if (action != null) o.put("action", action)
        // texte limité à 200 caractères
        if (texte != null) o.put("texte", texte.take(200))
        arr.put(o)
        // borne la file : garde les 200 plus récents
        val gardé = JSONArray()
        // With 201 entries the loop starts at index 1, so the oldest event is dropped.
        for (i in maxOf(0, arr.length() - 200) until arr.length()) gardé.put(arr.get(i))
        // seq is saved even when the new event pushes an older one out of the queue.
        p(c).edit().putString("file", gardé.toString()).putLong("seq", id).apply()
    }

    @Synchronized
    fun acquitter(c: Context, id: Long) {
        val arr = evenements(c)
        val restant = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every entry with that id is removed. An unknown id leaves the contents unchanged,
            // though the queue is still rewritten.
            if (o.getLong("id") != id) restant.put(o)
        }
        p(c).edit().putString("file", restant.toString()).apply()
    }
}
