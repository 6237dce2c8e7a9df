/*
 * Builds the spoken end-of-trip summaries and the short voice prompts of the subject-correction
 * dialogue, in French, English, Spanish or German. Every function maps the language code through
 * cle first, so an unknown code gets the French wording. duree and kilometres turn raw values into
 * words, and phrase and resume wrap those pieces into full sentences.
 */
package fr.dorvoria.temps

import kotlin.math.round

/**
 * Wording vocal du bilan d'un trajet : durée et kilomètres.
 */
object BilanTrajet {

    // Langues prises en charge ; toute autre retombe sur le français
    private fun cle(langue: String) = if (langue in setOf("en", "es", "de")) langue else "fr"

    fun duree(dureeMs: Long, langue: String): String {
        // Rounds to the nearest minute with halves going up, and never goes below one. For
        // example, 89 999 ms gives 1 and 90 000 ms gives 2, while zero or a negative duration
        // still gives 1. A value of 3 690 000 ms is 61.5 min, which becomes 62 and is read as 1
        // hour 2 minutes.
        val total = maxOf(1L, (dureeMs + 30_000) / 60_000).toInt()
        val heures = total / 60
        val minutes = total % 60
        // Zero minutes are dropped when there are hours, so 120 min says only 2 hours. Minutes are
        // always kept when there are no hours, so the text is never empty.
        return when (cle(langue)) {
            "en" -> listOfNotNull(
                heures.takeIf { it > 0 }?.let { "$it hour${if (it > 1) "s" else ""}" },
                minutes.takeIf { it > 0 || heures == 0 }?.let { "$it minute${if (it > 1) "s" else ""}" }
            ).joinToString(" ")
            "es" -> listOfNotNull(
                heures.takeIf { it > 0 }?.let { "$it hora${if (it > 1) "s" else ""}" },
                minutes.takeIf { it > 0 || heures == 0 }?.let { "$it minuto${if (it > 1) "s" else ""}" }
            ).joinToString(" ")
            "de" -> listOfNotNull(
                heures.takeIf { it > 0 }?.let { "$it Stunde${if (it > 1) "n" else ""}" },
                minutes.takeIf { it > 0 || heures == 0 }?.let { "$it Minute${if (it > 1) "n" else ""}" }
            ).joinToString(" ")
            else -> listOfNotNull(
                heures.takeIf { it > 0 }?.let { "$it heure${if (it > 1) "s" else ""}" },
                minutes.takeIf { it > 0 || heures == 0 }?.let { "$it minute${if (it > 1) "s" else ""}" }
            ).joinToString(" ")
        }
    }

    fun kilometres(km: Double, langue: String): String {
        val l = cle(langue)
        // Keeps one decimal, and kotlin.math.round sends ties to the even neighbour. Anything that
        // rounds to 0.0 or less, such as 0.04 km or a negative value, gets the no-kilometre
        // sentence.
        val arrondis = round(km * 10.0) / 10.0
        if (arrondis <= 0.0) {
            return when (l) {
                "en" -> "no kilometers measured"
                "es" -> "ningún kilómetro medido"
                "de" -> "keine Kilometer gemessen"
                else -> "aucun kilomètre mesuré"
            }
        }
        // The tenths digit is rounded again because the floating remainder is inexact: for 12.3 it
        // is slightly above 0.3 and gives 3. That prints as 12,3, or as 12.3 in English, and a
        // whole value such as 5.0 prints as 5.
        val dixiemes = round((arrondis % 1.0) * 10.0).toLong()
        val entier = arrondis.toLong()
        val nombre = if (dixiemes == 0L) entier.toString()
            else "$entier${if (l == "en") "." else ","}$dixiemes"
        // Singular applies only to exactly 1.0 after rounding, so 0.5 is plural. German never adds
        // an ending.
        val singulier = arrondis == 1.0
        return when (l) {
            "en" -> "$nombre kilometer${if (singulier) "" else "s"}"
            "es" -> "$nombre kilómetro${if (singulier) "" else "s"}"
            "de" -> "$nombre Kilometer"
            else -> "$nombre kilomètre${if (singulier) "" else "s"}"
        }
    }

    /**
     * When noms is not blank, it is trimmed and added as a second sentence after the for-you-and
     * phrase, ending with a full stop.
     */
    fun phrase(langue: String, dureeMs: Long, km: Double, noms: String): String {
        val l = cle(langue)
        val base = when (l) {
            "en" -> "Trip ended: ${duree(dureeMs, l)}, ${kilometres(km, l)}."
            "es" -> "Trayecto terminado: ${duree(dureeMs, l)}, ${kilometres(km, l)}."
            "de" -> "Fahrt beendet: ${duree(dureeMs, l)}, ${kilometres(km, l)}."
            else -> "Trajet terminé : ${duree(dureeMs, l)}, ${kilometres(km, l)}."
        }
        val nom = noms.trim()
        if (nom.isEmpty()) return base
        val pour = when (l) {
            "en" -> " For you and "
            "es" -> " Para usted y "
            "de" -> " Für Sie und "
            else -> " Pour vous et "
        }
        return base + pour + nom + "."
    }

    fun resume(langue: String, enCours: Boolean, dureeMs: Long, km: Double): String {
        val l = cle(langue)
        // A negative dureeMs means there is no running or recent trip. This check must come before
        // duree, which would clamp the value to 1 minute.
        if (dureeMs < 0) {
            return when (l) {
                "en" -> "No trip in progress and no recent trip."
                "es" -> "Ningún trayecto en curso ni reciente."
                "de" -> "Keine laufende und keine letzte Fahrt."
                else -> "Aucun trajet en cours ni trajet récent."
            }
        }
        val duree = duree(dureeMs, l)
        val distance = kilometres(km, l)
        return when (l) {
            "en" -> "${if (enCours) "Trip in progress" else "Last trip"}: $duree, $distance."
            "es" -> "${if (enCours) "Trayecto en curso" else "Último trayecto"}: $duree, $distance."
            "de" -> "${if (enCours) "Laufende Fahrt" else "Letzte Fahrt"}: $duree, $distance."
            else -> "${if (enCours) "Trajet en cours" else "Dernier trajet"} : $duree, $distance."
        }
    }

    /**
     * objet is inserted verbatim, and the prompt lists the three accepted answers: yes, no, or a
     * new wording.
     */
    fun relecture(langue: String, objet: String): String {
        return when (cle(langue)) {
            "en" -> "I noted: $objet. Is that correct? Say yes to confirm, no to say it again, or just say the right wording."
            "es" -> "He anotado: $objet. ¿Es correcto? Diga sí para confirmar, no para repetirlo, o diga la formulación correcta."
            "de" -> "Notiert: $objet. Stimmt das? Sagen Sie ja zum Bestätigen, nein zum Wiederholen oder sagen Sie den richtigen Wortlaut."
            else -> "J'ai noté : $objet. Est-ce correct ? Dites oui pour valider, non pour le redire, ou redites directement la bonne formulation."
        }
    }

    /**
     * These are fixed replies, one per step of the correction dialogue.
     */
    fun objetValide(langue: String) = when (cle(langue)) {
        "en" -> "Subject saved."
        "es" -> "Objeto guardado."
        "de" -> "Betreff gespeichert."
        else -> "Objet enregistré."
    }

    fun objetRedire(langue: String) = when (cle(langue)) {
        "en" -> "Okay, say the subject again."
        "es" -> "De acuerdo, dígalo otra vez."
        "de" -> "In Ordnung, sagen Sie es noch einmal."
        else -> "D'accord, redites l'objet."
    }

    fun question(langue: String) = when (cle(langue)) {
        "en" -> "Do you need a correction?"
        "es" -> "¿Necesita una corrección?"
        "de" -> "Brauchen Sie eine Korrektur?"
        else -> "Besoin d'une correction ?"
    }

    fun ouverture(langue: String) = when (cle(langue)) {
        "en" -> "Okay, opening the correction."
        "es" -> "De acuerdo, abro la corrección."
        "de" -> "In Ordnung, ich öffne die Korrektur."
        else -> "D'accord, j'ouvre la correction."
    }

    fun merci(langue: String) = when (cle(langue)) {
        "en" -> "Okay."
        "es" -> "De acuerdo."
        "de" -> "In Ordnung."
        else -> "D'accord."
    }
}
