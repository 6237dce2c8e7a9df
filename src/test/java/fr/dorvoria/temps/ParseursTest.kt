/*
 * Rules of the pure parsers and wordings: voice commands, voice navigation, trip summary, Vosk
 * vocabulary, version comparison, plus the Play Store installer check (needs Robolectric).
 */
package fr.dorvoria.temps

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParseursTest {
    /**
     * French is the default language.
     */
    private fun cmd(t: String, l: String = "fr") = CommandesVocales.analyser(t, l)
    /**
     * sans is passed as analyser's second argument; true accepts text without a wake word.
     */
    private fun nav(t: String, sans: Boolean = false, l: String = "fr") = NavigationVocale.analyser(t, sans, l)
    /**
     * Expected result for a recognised call with the given target and leftover text, no wake-up
     * and nothing unknown.
     */
    private fun res(cible: String?, reste: String = "") = NavigationVocale.Resultat(true, false, cible, false, reste)

    @Test fun commandesSensEtIdiomes() {
        // Carried direction; a repeated wake word or an idiome breaks the carry.
        assertEquals(listOf("trajet_fin", "fin"), cmd("Kapy fin de trajet et de journée").actions)
        // The repeated wake word stops "fin" from carrying over, so the second part comes back
        // ignored, lower-cased and without accents.
        cmd("kapy fin de trajet, kapy journée").let {
            assertEquals(listOf("trajet_fin"), it.actions); assertEquals(listOf("kapy journee"), it.ignores)
        }
        // The idiom "j'arrive" also breaks the carry, leaving "journee" ignored.
        cmd("kapy j'arrive et journée").let {
            assertEquals(listOf("trajet_fin"), it.actions); assertEquals(listOf("journee"), it.ignores)
        }
        // Idiomes: French only.
        assertEquals(listOf("debut"), cmd("Kapy j'embauche").actions)
        assertEquals(listOf("trajet_fin"), cmd("Kapy je suis arrivée").actions)
        // The same idiom in English gives no action and comes back as ignored text.
        cmd("Kapy je suis arrivée", "en").let {
            assertTrue(it.actions.isEmpty()); assertEquals(listOf("je suis arrivee"), it.ignores)
        }
        // RANG order, whatever the spoken order.
        assertEquals(listOf("trajet_fin", "fin"), cmd("kapy termine la journée, j'arrive").actions)
        // Likewise pause_fin comes before trajet_debut.
        assertEquals(listOf("pause_fin", "trajet_debut"), cmd("kapy début de trajet et fin de pause").actions)
        // A confirmation question gives confirmations, never actions.
        cmd("Kapy est-ce que j'ai commencé la journée ?").let {
            assertTrue(it.appel); assertTrue(it.actions.isEmpty()); assertEquals(listOf("debut"), it.confirmations)
        }
        cmd("kapy did I start my day", "en").let {
            assertTrue(it.actions.isEmpty()); assertEquals(listOf("debut"), it.confirmations)
        }
        // Without a wake word there is no call.
        assertFalse(cmd("fin de journée").appel)
        // A travel idiome made of trip words, a feminine end word, and a resume verb that ends the break.
        assertEquals(listOf("pause_fin", "trajet_debut"), cmd("kapy fin de pause et on roule").actions)
        assertEquals(listOf("fin"), cmd("Kapy la journée est finie").actions)
        assertTrue(VocabulaireVocal.couvre("Kapy journée finie"))
        assertEquals(listOf("pause_fin"), cmd("Kapy nous reprenons après la pause").actions)
    }

    @Test fun commandesDicteeEtObjet() {
        // Text after "mission" becomes the object and keeps its capitals.
        cmd("Kapy fin de journée, mission Réparation chaudière").let {
            assertEquals(listOf("fin"), it.actions); assertEquals("Réparation chaudière", it.objet)
        }
        cmd("kapy début de journée mission fuite d'eau").let {
            // The object's first letter is capitalised.
            assertEquals(listOf("debut"), it.actions); assertEquals("Fuite d'eau", it.objet)
        }
        // "fin de mission" is a command text, not a dictation.
        cmd("Kapy fin de mission").let {
            // This phrase gives no object and is ignored as a whole.
            assertNull(it.objet); assertEquals(listOf("fin de mission"), it.ignores)
        }
        // nettoyerObjet: stacked lead-ins, article + copula, hesitation, capitalisation.
        assertEquals("Chaudière", CommandesVocales.nettoyerObjet("Mission : mission Chaudière"))
        assertEquals("Changement du compteur", CommandesVocales.nettoyerObjet("  l'intervention est changement du compteur; "))
        assertEquals("La fuite au sous-sol", CommandesVocales.nettoyerObjet("euh c'est la fuite au sous-sol"))
        assertEquals("Fix the boiler", CommandesVocales.nettoyerObjet("uh the task is fix the boiler", "en"))
        // Once the lead-in is removed nothing is left, giving an empty string.
        assertEquals("", CommandesVocales.nettoyerObjet("mission :"))
    }

    @Test fun reponseOuiNonPremierGagne() {
        // The first yes or no word wins, whatever follows.
        assertEquals("oui", CommandesVocales.reponseOuiNon("Oui, enfin non"))
        assertEquals("non", CommandesVocales.reponseOuiNon("Non, d'accord"))
        assertEquals("oui", CommandesVocales.reponseOuiNon("D'accord"))
        assertNull(CommandesVocales.reponseOuiNon("peut-être"))
        assertEquals("oui", CommandesVocales.reponseOuiNon("Sí, claro", "es"))
        assertEquals("non", CommandesVocales.reponseOuiNon("nein, ja", "de"))
        // A negated "d'accord" counts as no.
        assertEquals("non", CommandesVocales.reponseOuiNon("Je ne suis pas d'accord"))
    }

    @Test fun navigationMenus() {
        // Two-word and diagnostics entries win over the generic ones.
        assertEquals(res("stock:sortie"), nav("Kapy sortie de stock"))
        assertEquals(res("stock"), nav("kapy stock"))
        assertEquals(res("stock:commandes"), nav("kapy commandes du stock"))
        // "commandes" on its own goes to devis, not to the stock entry.
        assertEquals(res("devis"), nav("kapy commandes"))
        assertEquals(res("diag:electrique"), nav("kapy diagnostic électrique"))
        assertEquals(res("diagnostics"), nav("kapy diagnostics"))
        // Words not used for the target come back as the leftover text, as shown.
        assertEquals(res("temps", "softy projet"), nav("Kapy, ouvre temps projet"))
        assertEquals(res("temps"), nav("Kapy, Kapy temps"))
        assertEquals(res("temps"), nav("kapy time", l = "en"))
        // Security alone is the intrusion screen; with the company, or as hygiene and safety, it is not.
        assertEquals("diag:intrusion", nav("kapy security", l = "en").cible)
        assertEquals("diag:securite_entreprise", nav("kapy company security diagnostics", l = "en").cible)
        assertEquals("diag:securite_entreprise", nav("kapy diagnósticos de seguridad de la empresa", l = "es").cible)
        assertEquals("diag:hse", nav("kapy higiene y seguridad", l = "es").cible)
        assertEquals("diag:securite_entreprise", nav("kapy Sicherheit im Unternehmen", l = "de").cible)
        // Unknown intent: only with a navigation word.
        assertEquals(NavigationVocale.Resultat(true, false, null, true, "kapy ouvre planning"), nav("kapy ouvre planning"))
        // Without a navigation word the text is not treated as unknown.
        assertFalse(nav("kapy quelle heure").inconnu)
        assertEquals("J’ouvre le menu Temps.", NavigationVocale.phraseOuverture("temps"))
        assertEquals("Stock, sortie ouvert.", NavigationVocale.phraseOuverture("stock:sortie"))
        // A target without a wording gives an empty sentence.
        assertEquals("", NavigationVocale.phraseOuverture("planning"))
    }

    @Test fun navigationSommeilReveilSansAppel() {
        val dort = NavigationVocale.Resultat(true, false, null, false, "", sommeil = true)
        val eveil = NavigationVocale.Resultat(true, true, null, false, "")
        assertEquals(dort, nav("Kapy bonne nuit"))
        // "bonne nuit" puts the listener to sleep wherever it appears, even after a navigation
        // request.
        assertEquals(dort, nav("kapy salut, bonne nuit"))
        assertEquals(dort, nav("kapy ouvre temps puis bonne nuit"))
        // "ferme" alone means sleep in French; in English it does not.
        assertEquals(dort, nav("kapy ferme"))
        assertEquals(eveil, nav("Kapy"))
        assertEquals(eveil, nav("kapy salut temps"))
        assertFalse(nav("kapy ferme", l = "en").sommeil)
        // "ferme" followed by a target is navigation, not sleep.
        assertEquals(res("stock", "softy ferme"), nav("kapy ferme le stock"))
        // Without a wake word: nothing, unless sansAppel; then leftover text is unknown (no sleep).
        assertFalse(nav("temps").appel)
        assertEquals(res("temps"), nav("temps", sans = true))
        // Without a wake word a sleep phrase is only unknown text and never puts the listener to
        // sleep.
        assertEquals(NavigationVocale.Resultat(true, false, null, true, ""), nav("bonne nuit", sans = true))
    }

    @Test fun bilanTrajetArrondisEtLangues() {
        val b = BilanTrajet
        // Durations round to the nearest minute: 89,999 ms is just under 1.5 minutes and gives 1,
        // 90,000 ms gives 2, and 0 still gives "1 minute".
        assertEquals("1 minute", b.duree(89_999, "fr"))
        assertEquals("2 minutes", b.duree(90_000, "fr"))
        assertEquals("1 minute", b.duree(0, "fr"))
        // 3,690,000 ms is 61.5 minutes, rounded to 62, so 1 hour 2 minutes.
        assertEquals("1 heure 2 minutes", b.duree(3_690_000, "fr"))
        // 7,200,000 ms is exactly 120 minutes, so the minutes part is left out.
        assertEquals("2 heures", b.duree(7_200_000, "fr"))
        assertEquals("1 hour 2 minutes", b.duree(3_690_000, "en"))
        assertEquals("1 hora 2 minutos", b.duree(3_690_000, "es"))
        // 7,260,000 ms is 121 minutes: 2 hours 1 minute.
        assertEquals("2 Stunden 1 Minute", b.duree(7_260_000, "de"))
        // 0.96 km rounds to 1 and takes the singular; 0.5 keeps one decimal with a comma in
        // French.
        assertEquals("1 kilomètre", b.kilometres(0.96, "fr"))
        assertEquals("0,5 kilomètres", b.kilometres(0.5, "fr"))
        // 0.04 km gives the "none measured" wording, in French for the unknown code "xx".
        assertEquals("aucun kilomètre mesuré", b.kilometres(0.04, "xx"))
        assertEquals("12.3 kilometers", b.kilometres(12.34, "en"))
        assertEquals("1 kilometer", b.kilometres(1.0, "en"))
        assertEquals("12,3 kilómetros", b.kilometres(12.34, "es"))
        assertEquals("2,5 Kilometer", b.kilometres(2.5, "de"))
        assertEquals("1 Kilometer", b.kilometres(1.0, "de"))
        // With true and a duration of -1 the summary says there is no current or recent trip.
        assertEquals("Aucun trajet en cours ni trajet récent.", b.resume("fr", true, -1, 3.0))
        // With false the summary describes the last trip; 0 ms shows as 1 minute and 0 km as none
        // measured.
        assertEquals("Dernier trajet : 1 minute, aucun kilomètre mesuré.", b.resume("fr", false, 0, 0.0))
        assertEquals("Trip in progress: 1 minute, 2 kilometers.", b.resume("en", true, 60_000, 2.0))
    }

    @Test fun vocabulaireCouvre() {
        val v = VocabulaireVocal
        assertTrue(v.couvre("Kapy début journée"))
        // Coverage ignores accents and case, but one word outside the vocabulary fails the whole
        // phrase.
        assertTrue(v.couvre("kapy debut journee"))
        assertTrue(v.couvre("Kapy débout"))
        assertFalse(v.couvre("Kapy début planning"))
        assertFalse(v.couvre("softy start work"))
        // Each language has its own vocabulary: the same English phrase fails in French.
        assertTrue(v.couvre("softy start work", "en"))
        assertFalse(v.couvre("softy start gardening", "en"))
        assertTrue(v.couvre("softy inicia jornada configuración", "es"))
        assertFalse(v.couvre("softy inicia fiesta", "es"))
        assertTrue(v.couvre("Softy öffne Zeit", "de"))
        assertFalse(v.couvre("softy öffne Garten", "de"))
        // Every language's word list ends with the "[unk]" entry.
        for (l in listOf("fr", "en", "es", "de")) assertTrue(v.json(l).endsWith(",\"[unk]\"]"))
        assertTrue(v.json("de").contains("\"arbeitstag\""))
        assertFalse(v.json("fr").contains("\"arbeitstag\""))
        // What the prompts ask for is heard: yes, no, the six actions, wake, sleep, mute.
        val phrases = mapOf(
            "fr" to listOf("Oui", "Non", "Kapy début de journée", "Kapy début de pause", "Kapy fin de pause",
                "Kapy fin de journée", "Kapy début de trajet", "Kapy fin de trajet", "Okay Kapy", "Kapy bonne nuit", "Kapy coupe le micro"),
            "en" to listOf("Yes", "No", "Kapy start the day", "Kapy start the break", "Kapy end the break",
                "Kapy end the day", "Kapy start the trip", "Kapy end the trip", "Okay Kapy", "Kapy good night", "Kapy mute the microphone"),
            "es" to listOf("Sí", "No", "Kapy inicio de jornada", "Kapy inicio de pausa", "Kapy fin de pausa",
                "Kapy fin de jornada", "Kapy inicio de trayecto", "Kapy fin de trayecto", "Okay Kapy", "Kapy buenas noches", "Kapy corta el micrófono"),
            "de" to listOf("Ja", "Nein", "Kapy Arbeitstag starten", "Kapy Pause starten", "Kapy Pause beenden",
                "Kapy Arbeitstag beenden", "Kapy Fahrt starten", "Kapy Fahrt beenden", "Okay Kapy", "Kapy gute Nacht", "Kapy Mikrofon aus"))
        // For each language, items 0–1 answer yes and no, items 2–7 map one to one onto ACTIONS in
        // order, item 8 wakes, item 9 sleeps and item 10 mutes.
        for ((l, p) in phrases) {
            p.forEach { assertTrue("$l : $it", v.couvre(it, l)) }
            assertEquals(listOf("oui", "non"), p.take(2).map { CommandesVocales.reponseOuiNon(it, l) })
            assertEquals(CommandesVocales.ACTIONS.map { listOf(it) }, p.subList(2, 8).map { cmd(it, l).actions })
            assertTrue(nav(p[8], l = l).reveil && nav(p[9], l = l).sommeil && TestSofty.estCouperMicro(p[10]))
        }
    }

    @Test fun versionPlusRecente() {
        val v = VersionApp
        // Parts compare as numbers, so 10 is above 9.
        assertTrue(v.plusRecente("2.10", "2.9"))
        assertFalse(v.plusRecente("2.9", "2.10"))
        // An extra part makes a version newer, but "2.1" and "2.1.0" count as equal both ways.
        assertTrue(v.plusRecente("2.1.1", "2.1"))
        assertFalse(v.plusRecente("2.1", "2.1.0"))
        assertFalse(v.plusRecente("2.1.0", "2.1"))
        // Any non-numeric part makes the comparison false.
        assertFalse(v.plusRecente("2.1b", "2.0"))
        assertFalse(v.plusRecente("", "1"))
        assertFalse(v.plusRecente("v2", "1"))
        assertFalse(v.plusRecente("3", "v2"))
    }

    @Test fun installationParPlay() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // With no install source recorded, the app is not seen as a Play install.
        assertFalse(Installation.parPlay(app))
        // Play as initiating package but another installer is not enough; only the installing
        // package counts.
        pm.setInstallSourceInfo(app.packageName, "com.android.vending", "com.example.store")
        assertFalse(Installation.parPlay(app))
        pm.setInstallSourceInfo(app.packageName, null, "com.android.vending")
        assertTrue(Installation.parPlay(app))
    }
}
