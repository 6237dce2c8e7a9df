/*
 * Exercises the voice service under Robolectric by feeding recognised text straight into onResult,
 * as Vosk would, and reading the replies from the shadow text-to-speech engine. Commands, object
 * read-back, the wake-word window and the microphone cut are checked through Store and through the
 * last line of the journal. Audio routing is checked on the shadow AudioManager, where an
 * available Bluetooth SCO device should switch the mode to in-communication and stopping should
 * restore normal. Voice models come either from the app's assets or from asset packs, and a pack
 * is ready once its folder exists under filesDir.
 */
package fr.dorvoria.temps

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoixTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AudioManager::class.java)!!
    private lateinit var svc: VoixService
    private var ctl: ServiceController<VoixService>? = null
    /**
     * Number of phrases already returned by ecoute, so each call returns only what the last
     * utterance produced.
     */
    private var dits = 0

    /**
     * Only a service built through service() is destroyed; tests that destroy their own service
     * also leave it in ctl, so it gets a second destroy here.
     */
    @After fun fin() { ctl?.destroy() }

    private fun service() = Robolectric.buildService(VoixService::class.java).create().startCommand(0, 1)
        .also { svc = it.get(); ctl = it }
    private fun modele(nom: String) = File(app.filesDir, nom).apply { mkdirs() }
    private fun derniere() = Store.lireJournal(app).lines().last()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The device is always offered as a communication device, and as an input device only when
     * entree is true.
     */
    private fun sco(entree: Boolean) = AudioDeviceInfoBuilder.newBuilder()
        .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build().let {
            shadowOf(am).setAvailableCommunicationDevices(listOf(it))
            if (entree) shadowOf(am).setInputDevices(listOf(it))
        }

    /** Vosk livre le texte reconnu ; rend ce que Kapy a dit en réponse (moteur initialisé). */
    private fun ecoute(t: String): String? {
        // Wraps the text in the JSON shape Vosk gives for a final result.
        svc.onResult("{\"text\":\"$t\"}")
        // No engine ever created means nothing was spoken, so the result is null.
        val s = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null)
        // Reports a successful init on every call, so phrases queued before the engine was ready
        // are spoken.
        s.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Joins only the new phrases with " / " and gives null when the utterance drew no reply.
        return s.spokenTextList.drop(dits).also { dits = s.spokenTextList.size }.joinToString(" / ").ifEmpty { null }
    }
    private fun dernierEvt() = Store.evenements(app).let { it.getJSONObject(it.length() - 1) }

    // Job 10
    @Test fun bilanDitLaPhraseApresInitEtSuspendLEcoute() {
        Store.setVoix(app, true)
        // 20 × 60 000 ms is reported as 20 minutes, and 12.3 km is spoken with a French decimal
        // comma.
        VoixService.bilan(app, 20 * 60_000L, 12.3f)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
        // Nothing is spoken before the engine reports init.
        assertTrue(tts.spokenTextList.isEmpty())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Trajet terminé : 20 minutes, 12,3 kilomètres."), tts.spokenTextList)
        assertTrue(Store.voixSuspendue(app))
        assertTrue(derniere().endsWith("Écoute vocale suspendue : fin de trajet"))
        assertEquals(VoixService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    // Job 11
    @Test fun commandesJourneeTrajetEtObjetRelu() {
        service()
        assertEquals("Début de journée", ecoute("kapy début de journée"))
        assertTrue(Store.armee(app))
        assertEquals("debut", dernierEvt().getString("action"))
        assertEquals("Début de trajet", ecoute("kapy début de trajet"))
        assertTrue(Store.tripDebut(app) != 0L && Store.tripManuel(app))
        // A mission command is not saved at once; its wording is read back first.
        assertEquals(BilanTrajet.relecture("fr", "Réparation chaudière"), ecoute("kapy mission Réparation chaudière"))
        assertEquals("Objet enregistré.", ecoute("oui"))
        assertEquals("objet", dernierEvt().getString("type"))
        assertEquals("Réparation chaudière", dernierEvt().getString("texte"))
    }

    @Test fun objetReformuleRediteOuEnregistreSansQuestion() {
        service()
        ecoute("kapy mission Réparation chaudière")
        // Autre chose que oui/non : nouvelle formulation relue.
        assertEquals(BilanTrajet.relecture("fr", "Remplacement chaudière"), ecoute("Remplacement chaudière"))
        // "non" asks for the wording again, and the next phrase is taken as the wording even if it
        // contains "non".
        assertEquals("D'accord, redites l'objet.", ecoute("non"))
        // Après « non », la phrase suivante est la formulation, même si elle contient « non ».
        assertEquals(BilanTrajet.relecture("fr", "Non conforme"), ecoute("non conforme"))
        assertEquals("Objet enregistré.", ecoute("oui"))
        assertEquals("Non conforme", dernierEvt().getString("texte"))
        // With the question turned off, the object is saved without a read-back.
        Store.setQuestionObjet(app, false)
        assertEquals("Objet enregistré.", ecoute("kapy mission Fuite"))
        assertEquals("Fuite", dernierEvt().getString("texte"))
    }

    // Job 12
    @Test fun menuVocalEtCoupureDuMicro() {
        service()
        assertEquals("J’ouvre le menu Temps.", ecoute("kapy temps"))
        assertEquals("temps", Store.menuDemande(app))
        TestSofty.regler(app, true)
        assertEquals(TestSofty.phraseCouperMicro("fr"), ecoute("kapy coupe le micro"))
        assertTrue(TestSofty.coupe(app))
        assertEquals(NavigationVocale.phraseReveil("fr"), ecoute("okay kapy"))
        assertFalse(TestSofty.coupe(app))
    }

    @Test fun motDEveilFenetreEtSommeil() {
        service()
        // Without the wake word a command is ignored and no menu is requested.
        assertNull(ecoute("temps"))
        assertEquals("", Store.menuDemande(app))
        // "kapy" alone opens a window in which the next phrase is accepted without the wake word.
        assertEquals(NavigationVocale.phraseReveil("fr"), ecoute("kapy"))
        assertEquals("J’ouvre le menu Temps.", ecoute("temps"))
        assertEquals("temps", Store.menuDemande(app))
        // Le sommeil ferme la fenêtre d'éveil.
        assertEquals(NavigationVocale.phraseSommeil("fr"), ecoute("kapy bonne nuit"))
        assertNull(ecoute("stock"))
        assertEquals("temps", Store.menuDemande(app))
    }

    // Job 13 : le modèle français vient des assets de l'application.
    @Test fun ecouteMicroTelephonePuisBluetooth() {
        // Creating the service is enough to copy the French model from the assets into
        // filesDir/model-fr.
        service().destroy()
        assertTrue(derniere().endsWith("Écoute sur le micro du téléphone (fr)"))
        assertTrue(File(app.filesDir, "model-fr/LISEZMOI.txt").isFile)
        assertEquals("", Store.voixErreur(app))
        // With the Bluetooth mic preferred and an SCO input present, listening switches to
        // Bluetooth and the audio mode to in-communication until the service is destroyed.
        Store.setMicBt(app, true); sco(true)
        val bt = service()
        assertTrue(derniere().endsWith("Écoute sur le micro Bluetooth (fr)"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        bt.destroy()
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }

    @Test fun copieDuModeleImpossiblePuisBluetoothAbsent() {
        // A plain file where the model folder should go makes the copy impossible.
        val bloque = File(app.filesDir, "model-fr").apply { writeText("") }
        service().destroy()
        assertTrue(Store.voixErreur(app).startsWith("Modèle vocal français non installé"))
        // With the blocker gone and Bluetooth preferred but no SCO device offered, listening falls
        // back to the phone mic and the earlier error is cleared.
        bloque.delete(); Store.setMicBt(app, true)
        service().destroy()
        assertTrue(derniere().endsWith("Écoute sur le micro du téléphone (fr)"))
        assertEquals("", Store.voixErreur(app))
    }

    @Test fun ecouteBluetoothLivreLesResultatsPartiels() {
        val partiel = CountDownLatch(1)
        val l = object : RecognitionListener {
            override fun onPartialResult(hypothesis: String?) = partiel.countDown()
            override fun onResult(hypothesis: String?) {}
            override fun onFinalResult(hypothesis: String?) {}
            override fun onError(exception: Exception?) {}
            override fun onTimeout() {}
        }
        // Builds a fresh listener each time, so the failed start above does not carry over to the
        // next one.
        fun ecoute() = EcouteBluetooth(app, Recognizer(Model(app.filesDir.path), 16000f, "[]"), l)
        // Without an SCO device the start fails and leaves the audio mode at normal.
        assertFalse(ecoute().demarrer())
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        sco(true)
        val e = ecoute()
        assertTrue(e.demarrer())
        // With the SCO route up, a partial result must arrive within five seconds.
        assertTrue(partiel.await(5, TimeUnit.SECONDS))
        e.arreter()
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        // Stopping restores the normal mode and releases the communication device.
        assertNull(am.communicationDevice)
    }

    // Job 14
    @Test fun telechargementDuModele() {
        val recus = mutableListOf<String>()
        TelechargementLangue.enregistrer(app, TelechargementLangue.ecouteur(app) { recus += it })
        // No pack folder exists yet, so the download fails with code -2, which the journal
        // reports.
        TelechargementLangue.demarrer(app, "en"); idle()
        assertTrue(derniere().endsWith("Échec du téléchargement du modèle vocal « model_en » (code -2)"))
        val dossier = File(app.filesDir, "assetpacks/model_en/assets").apply { mkdirs() }
        // Once the pack's assets folder exists, the ready path is that folder plus "/model-en".
        assertEquals("$dossier/model-en", TelechargementLangue.dossierPret(app, "en"))
        // A new fetch now completes, and the registered listener receives the language code, not
        // the pack name.
        AssetPackManagerFactory.getInstance(app).fetch(listOf("model_en")); idle()
        assertEquals(listOf("en"), recus)
    }

    @Test fun leServiceEcouteQuandLeModeleArrive() {
        Store.setLangue(app, "en")
        service()
        idle()
        // Choosing English with no model starts a download, which fails at first.
        assertTrue(Store.lireJournal(app).contains("Téléchargement du modèle vocal « en » démarré"))
        assertTrue(derniere().contains("Échec du téléchargement"))
        modele("assetpacks/model_en/assets/model-en")
        // When the pack appears and the fetch completes, the running service starts listening in
        // English without a restart.
        AssetPackManagerFactory.getInstance(app).fetch(listOf("model_en")); idle()
        assertTrue(derniere().endsWith("Écoute sur le micro du téléphone (en)"))
    }
}
