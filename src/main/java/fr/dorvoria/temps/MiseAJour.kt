/*
 * Checks whether a newer version has been published and tells the user, choosing the path by how
 * the app was installed. For Play installations, verifier only limits the Play prompt to once a
 * day and hands off to MiseAJourPlay. Otherwise it fetches version.json from the https origin of
 * the URL saved in Store, on a background thread. It records the check time, compares the
 * published version with the installed one and, unless a recent refusal of that version is stored,
 * posts prevenir to the UI thread. Toasts appear only for a forced, manual check.
 */
package fr.dorvoria.temps

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Vérifie si une nouvelle version est publiée sur le serveur enregistré et la signale.
 * Pour une installation parPlay, tout est délégué à MiseAJourPlay (Play Store).
 */
class MiseAJour(private val act: Activity) {
    private val prefs get() = act.getSharedPreferences("ndf-maj", Context.MODE_PRIVATE)
    private var dialogue: AlertDialog? = null
    private var enCours = false
    /**
     * All delays are in milliseconds: 3,600,000 is one hour, so the next two are 24 h and 72 h.
     */
    private val DELAI_VERIF_MS = 60L * 60L * 1000L       // contrôle sur le canal HTTP : au plus 1 h
    private val DELAI_PLAY_MS = 24L * 3600_000L         // Play : proposition au rythme du journal, 1×/jour
    private val DELAI_REFUS_MS = 3L * 24L * 3600_000L    // après un refus : rappel au plus tous les 3 jours
    /**
     * Lazy, so the Play update manager is created only once an install is found to come from Play.
     */
    private val play by lazy { MiseAJourPlay(act) }

    /**
     * For each language, index 0 is the title, 1 the message (%1$s is the version, %2$s the
     * download page) and 2 the button label.
     */
    private val TEXTES = mapOf(
        "fr" to listOf("Mise à jour disponible", "Une nouvelle version de l’application (%1\$s) est disponible. Veuillez la mettre à jour via votre application d’installation (Play Store) ou depuis %2\$s.", "OK"),
        "en" to listOf("Update available", "A new version of the app (%1\$s) is available. Please update it through the app you installed it from (Play Store) or from %2\$s.", "OK"),
        "de" to listOf("Update verfügbar", "Eine neue Version der App (%1\$s) ist verfügbar. Bitte aktualisieren Sie sie über die App, mit der Sie sie installiert haben (Play Store), oder über %2\$s.", "OK"),
        "es" to listOf("Actualización disponible", "Hay una nueva versión de la aplicación (%1\$s). Actualícela desde la aplicación con la que la instaló (Play Store) o desde %2\$s.", "OK"),
        "it" to listOf("Aggiornamento disponibile", "È disponibile una nuova versione dell’app (%1\$s). Aggiornatela dall’app con cui l’avete installata (Play Store) o da %2\$s.", "OK"),
        "nl" to listOf("Update beschikbaar", "Er is een nieuwe versie van de app (%1\$s) beschikbaar. Werk de app bij via de app waarmee u haar hebt geïnstalleerd (Play Store) of via %2\$s.", "OK"),
        "pt" to listOf("Atualização disponível", "Está disponível uma nova versão da aplicação (%1\$s). Atualize-a pela aplicação com que a instalou (Play Store) ou a partir de %2\$s.", "OK"),
        "zh" to listOf("有可用更新", "应用有新版本（%1\$s）。请通过您安装应用时使用的应用（Play 商店）或从 %2\$s 更新。", "确定"),
        "hi" to listOf("अपडेट उपलब्ध है", "ऐप का नया संस्करण (%1\$s) उपलब्ध है। कृपया जिस ऐप से इंस्टॉल किया था (Play Store) या %2\$s से अपडेट करें।", "ठीक है"),
        "ar" to listOf("تحديث متاح", "يتوفر إصدار جديد من التطبيق (%1\$s). يرجى التحديث عبر التطبيق الذي ثبّته منه (متجر Play) أو من %2\$s.", "حسنًا")
    )
    /**
     * A language missing from TEXTES falls back to the French strings.
     */
    private fun texte(i: Int): String = (TEXTES[Locale.getDefault().language] ?: TEXTES.getValue("fr"))[i]

    /** Origine https (hôte et port) de l'URL enregistrée, ou null. */
    private fun origine(): String? {
        val u = Store.url(act) ?: return null
        return try {
            val uri = Uri.parse(u)
            // Only https URLs with a host are accepted, and the port is kept unless it is the
            // default: 8443 gives ":8443", while 443 or an absent port (-1) leaves just scheme and
            // host. Any parse exception yields null, which makes verifier stop silently.
            if (uri.scheme != "https" || uri.host.isNullOrEmpty()) null
            else "https://" + uri.host + (if (uri.port > 0 && uri.port != 443) ":" + uri.port else "")
        } catch (e: Exception) { null }
    }

    /**
     * Falls back to "0" when the package info or its versionName is unavailable, so comparisons
     * always receive a string.
     */
    private fun installee(): String = try {
        @Suppress("DEPRECATION")
        act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "0"
    } catch (e: Exception) { "0" }

    /** Version installée. */
    fun versionInstallee(): String = installee()

    /** Message visible lors d'une vérification manuelle. */
    private fun avis(m: String) = act.runOnUiThread { Toast.makeText(act, m, Toast.LENGTH_LONG).show() }

    /** Vérifie au plus une fois par heure en arrière-plan, sur le canal de l'installation. */
    fun verifier(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (Installation.parPlay(act)) {
            // On ne propose la fenêtre de téléchargement qu'au rythme du journal
            // (une fois par jour), plutôt qu'à chaque lancement — mais une
            // vérification MANUELLE propose toujours (intention explicite).
            val propose = force || now - prefs.getLong("playPropose", 0) >= DELAI_PLAY_MS
            // The time is stamped before Play is queried, so the daily budget is spent whether or
            // not an update turns out to exist.
            if (propose) prefs.edit().putLong("playPropose", now).apply()
            play.verifier(propose, force)
            return
        }
        // A call made while a background check is running is dropped, even a forced one.
        if (enCours) return
        val base = origine() ?: return
        // An unforced check within an hour of the last usable response returns. A forced one skips
        // this test but not the origin test above.
        if (!force && now - prefs.getLong("derniere", 0) < DELAI_VERIF_MS) return
        enCours = true
        Thread {
            try {
                val c = URL("$base/android/version.json").openConnection() as HttpURLConnection
                // Connect and read are each limited to 8 seconds; redirects are not followed, so
                // any 3xx counts as "not 200".
                c.connectTimeout = 8000; c.readTimeout = 8000; c.instanceFollowRedirects = false
                if (c.responseCode != 200) {
                    c.disconnect()
                    if (force) avis("Aucune mise à jour publiée pour l’instant (version installée : ${installee()}).")
                    return@Thread
                }
                // Only the first 4096 bytes of the body are decoded as UTF-8 and parsed; a missing
                // version field yields an empty string.
                val lu = c.inputStream.use { it.readBytes().take(4096).toByteArray().toString(Charsets.UTF_8) }
                val dispo = JSONObject(lu).optString("version")
                // Ne mémorise la vérification que sur une réponse exploitable :
                // un échec réseau ne doit pas reporter le prochain test d'une heure.
                prefs.edit().putLong("derniere", now).apply()
                if (!VersionApp.plusRecente(dispo, installee())) {
                    if (force) avis("Application à jour (version ${installee()}, la plus récente publiée est $dispo).")
                    return@Thread
                }
                // Refus mémorisé pour cette version : on rappelle au plus tous les 3 jours,
                // et la demande manuelle outrepasse ce silence.
                val refus = prefs.getString("refus", "") ?: ""
                // refus holds "version|millis". A refusal of 2.1 matches only dispo 2.1, because
                // the pipe keeps 2.10 from matching. An unparsable time counts as 0, so the
                // silence has already expired.
                if (!force && refus.startsWith("$dispo|") &&
                    now - (refus.substringAfter('|').toLongOrNull() ?: 0L) < DELAI_REFUS_MS) return@Thread
                act.runOnUiThread { prevenir(base, dispo) }
            } catch (e: Exception) {
                // Network errors and malformed JSON both end here. finally clears enCours on every
                // path, including the early returns.
                if (force) avis("Vérification impossible : pas de réseau ou serveur injoignable.")
            } finally { enCours = false }
        }.start()
    }

    /** Signale la nouvelle version dans une boîte de dialogue. */
    private fun prevenir(base: String, version: String) {
        // Runs on the UI thread; it skips a closing activity and shows no second dialog while one
        // from an earlier check is still open.
        if (act.isFinishing) return
        if (dialogue?.isShowing == true) return
        dialogue = AlertDialog.Builder(act)
            .setTitle(texte(0))
            .setMessage(String.format(texte(1), version, "$base/android"))
            .setCancelable(true)
            .setPositiveButton(texte(2)) { _, _ ->
                // Refus mémorisé : pas de rappel automatique pour cette version avant 3 jours.
                prefs.edit().putString("refus", "$version|${System.currentTimeMillis()}").apply()
            }
            .show()
    }

    /** À chaque retour au premier plan : vérification non forcée (bornée par ses délais). */
    fun reprendre() = verifier()
}
