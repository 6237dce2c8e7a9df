/*
 * Keeps an opt-in diagnostic event queue in a private SharedPreferences file, and also holds
 * helpers that spot a spoken "mute the microphone" command in four languages and describe the
 * screen and battery-optimisation state. regler grants or revokes recording. couper stops
 * recording and drops the queue, and reprendre lifts the stop. noter appends only while actif
 * holds. vider hands back the queue as JSON text and empties it. Each event is stored as an object
 * with type, UTC timestamp and data, and the oldest are dropped past 400.
 */
package fr.dorvoria.temps

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object TestSofty {
    private const val FICHIER = "ndf_test_softy"
    private const val MAX_EVENEMENTS = 400

    /**
     * Always goes through the application context, so callers holding any Context reach the same
     * file.
     */
    private fun p(c: Context) = c.applicationContext.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    /**
     * Revoking also erases pending events and clears the stop flag, so a later grant starts with
     * an empty queue and recording on.
     */
    fun regler(c: Context, autorise: Boolean) {
        p(c).edit().putBoolean("autorise", autorise)
            .also { if (!autorise) it.remove("file").putBoolean("coupe", false) }
            .apply()
    }

    fun autorise(c: Context): Boolean = p(c).getBoolean("autorise", false)

    fun coupe(c: Context): Boolean = p(c).getBoolean("coupe", false)

    fun actif(c: Context): Boolean = autorise(c) && !coupe(c)

    /**
     * Locks the object so noter, couper and vider do not interleave their reads and writes of the
     * "file" key; apply() updates the in-memory preferences at once.
     */
    @Synchronized
    fun noter(c: Context, type: String, donnees: JSONObject) {
        if (!actif(c)) return
        // A missing entry defaults to an empty array, and unparsable stored text is replaced by
        // one rather than failing, so that content is lost on the next save.
        val file = try { JSONArray(p(c).getString("file", "[]")) } catch (_: Exception) { JSONArray() }
        file.put(JSONObject().put("type", type).put("ts", iso(System.currentTimeMillis())).put("donnees", donnees))
        // Ne garde que les MAX_EVENEMENTS derniers événements
        val borne = JSONArray()
        // With 401 entries after the put, the loop starts at index 1, so exactly the oldest one is
        // dropped.
        for (i in max(0, file.length() - MAX_EVENEMENTS) until file.length()) borne.put(file.get(i))
        p(c).edit().putString("file", borne.toString()).apply()
    }

    @Synchronized
    fun couper(c: Context) {
        p(c).edit().putBoolean("coupe", true).remove("file").apply()
    }

    fun reprendre(c: Context) {
        // Only clears the flag; events erased by couper are not restored.
        if (coupe(c)) p(c).edit().putBoolean("coupe", false).apply()
    }

    @Synchronized
    fun vider(c: Context): String {
        val s = p(c).getString("file", "[]") ?: "[]"
        p(c).edit().remove("file").apply()
        return s
    }

    /**
     * Patterns run on normalised text, so "Coupez le micro !" is tested as "coupez le micro".
     */
    private val COUPER = listOf(
        Regex("""\b(coupe|couper|coupes|coupez)( le| ton| mon)? (micro|microphone)\b"""),
        Regex("""\bmute( the| my)? (mic|microphone)\b"""),
        Regex("""\b(corta|cortar)( el)? micro(fono)?\b"""),
        Regex("""\bmikrofon (aus|stumm)\b"""),
    )

    private fun normaliser(t: String): String {
        // NFD splits accented letters so the mark removal turns "coupé" into "coupe"; apostrophes
        // and other symbols become spaces, then runs of spaces collapse.
        return Normalizer.normalize(t.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[’'`]"), " ")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun estCouperMicro(texte: String): Boolean {
        val n = normaliser(texte)
        // Matches anywhere in the text: "please mute my mic now" hits the second pattern.
        return COUPER.any { it.containsMatchIn(n) }
    }

    /**
     * Any other code, including an empty one, falls back to French.
     */
    fun phraseCouperMicro(langue: String): String = when (langue) {
        "en" -> "Microphone off: nothing is recorded any more. Say Okay Kapy to resume."
        "es" -> "Micro cortado: ya no se registra nada. Diga Okay Kapy para reanudar."
        "de" -> "Mikrofon aus: nichts wird mehr aufgezeichnet. Sagen Sie Okay Kapy, um fortzufahren."
        else -> "Micro coupé : plus rien n'est enregistré. Dites Okay Kapy pour reprendre."
    }

    fun ecran(c: Context): String {
        return try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            val km = c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Screen off is tested first, so a phone both off and locked yields "éteint"; any
            // exception yields "inconnu".
            when {
                !pm.isInteractive -> "éteint"
                km.isKeyguardLocked -> "verrouillé"
                else -> "allumé"
            }
        } catch (e: Exception) { "inconnu" }
    }

    fun batterie(c: Context): String {
        return try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(c.packageName)) "sans restriction" else "optimisée"
        } catch (e: Exception) { "inconnue" }
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; 0 ms
     * formats as "1970-01-01T00:00:00.000Z".
     */
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
