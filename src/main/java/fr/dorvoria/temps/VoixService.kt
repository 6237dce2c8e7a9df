/*
 * Runs the « Kapy » voice assistant as a foreground microphone service. It listens through Vosk on
 * the phone microphone, or on a Bluetooth headset through EcouteBluetooth, with the vocabulary of
 * Store.langue once TelechargementLangue has its model. The French model ships in the app's assets
 * and is copied into its files on first use; a language chosen while listening restarts listening
 * in it. Each recognized text goes, in order, to TestSofty, to a subject awaiting read-back, to the
 * "mute the microphone" command, to NavigationVocale (wake, sleep, addressed or not), to
 * CommandesVocales (day, pause, trip, dictated subject) and last to the menu target. The companion
 * resumes and suspends listening, keeps and speaks the end-of-trip summary, and speaks through one
 * TextToSpeech per application.
 */
package fr.dorvoria.temps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import java.io.File
import java.io.IOException
import java.util.Locale

/** Assistant vocal « Kapy » : écoute, commandes et synthèse vocale. */
class VoixService : Service(), RecognitionListener {

    companion object {
        private const val ID = 2
        private const val TAUX = 16000f
        private var raison = ""
        private var tts: TextToSpeech? = null
        private var ttsApp: Context? = null
        private var ttsPret = false
        private val enAttente = mutableListOf<String>()
        /** Service en marche, null sinon. */
        private var service: VoixService? = null

        fun reprendre(c: Context, raison: String) {
            if (!Store.repriseVoix(c) && !Store.veilleTotale(c)) {
                Store.journal(c, "Écoute vocale non reprise ($raison) : reprise de la voix désactivée")
                return
            }
            Store.setVoixSuspendue(c, false)
            Store.journal(c, "Écoute vocale reprise : $raison")
            this.raison = raison
            try {
                c.startForegroundService(Intent(c, VoixService::class.java))
            } catch (e: Exception) {
                Store.journal(c, "Écoute vocale refusée par le téléphone : " + e.javaClass.simpleName)
            }
        }

        fun suspendre(c: Context, raison: String) {
            Store.setVoixSuspendue(c, true)
            Store.journal(c, "Écoute vocale suspendue : $raison")
            if (!Store.veilleTotale(c)) c.stopService(Intent(c, VoixService::class.java))
        }

        fun bilan(c: Context, dureeMs: Long, km: Float) {
            Store.setDernierTrajet(c, dureeMs, km.toDouble(), System.currentTimeMillis())
            val phrase = BilanTrajet.phrase(Store.langue(c), dureeMs, km.toDouble(), Store.equipageNoms(c))
            Store.journal(c, phrase)
            if (Store.voix(c)) dire(c, phrase)
            suspendre(c, "fin de trajet")
        }

        /** Langue choisie : l'écoute en cours repart aussitôt dans cette langue si son modèle est prêt. */
        fun langueChoisie(c: Context) {
            val s = service ?: return
            if (!Store.voixSuspendue(c) && TelechargementLangue.prete(c, Store.langue(c))) s.ecouter()
        }

        /** Dit le texte ; ce qui est demandé avant que le moteur soit prêt est dit dès onInit. */
        private fun dire(c: Context, texte: String) {
            val app = c.applicationContext
            // Un moteur par application (une nouvelle application en recrée un).
            if (tts == null || ttsApp !== app) {
                ttsPret = false
                enAttente.clear()
                ttsApp = app
                tts = TextToSpeech(app) { statut ->
                    ttsPret = statut == TextToSpeech.SUCCESS
                    if (ttsPret) enAttente.forEach { parler(app, it) }
                    enAttente.clear()
                }
            }
            if (ttsPret) parler(app, texte) else enAttente.add(texte)
        }

        private fun parler(c: Context, texte: String) {
            val t = tts ?: return
            t.language = Locale.forLanguageTag(Store.langue(c))
            t.speak(texte, TextToSpeech.QUEUE_ADD, null, "kapy")
        }
    }

    private lateinit var ecouteurPack: AssetPackStateUpdateListener
    private var micro: SpeechService? = null
    private var microBt: EcouteBluetooth? = null
    /** Fin de la fenêtre d'éveil : avant elle, le mot d'éveil n'est plus exigé. */
    private var eveilJusqua = 0L
    /** Objet dicté en attente de relecture, et vrai si la prochaine phrase le reformule. */
    private var objetEnAttente: String? = null
    private var reformuler = false

    override fun onCreate() {
        super.onCreate()
        service = this
        // Modèle de la langue courante téléchargé : l'écoute démarre.
        ecouteurPack = TelechargementLangue.ecouteur(this) { langue ->
            if (langue == Store.langue(this) && !Store.voixSuspendue(this)) ecouter()
        }
        TelechargementLangue.enregistrer(this, ecouteurPack)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("voix", "Écoute vocale", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, "voix")
            .setContentTitle("Kapy écoute")
            .setContentText(raison)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 30) startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(ID, notif)
        if (!Store.voixSuspendue(this)) ecouter()
        return START_STICKY
    }

    private fun ecouter() {
        arreterEcoute()
        val langue = Store.langue(this)
        // Modèle absent : on le télécharge et l'écouteur du pack relancera l'écoute.
        if (!TelechargementLangue.prete(this, langue)) {
            TelechargementLangue.demarrer(this, langue)
            return
        }
        val dossier = TelechargementLangue.dossierPret(this, langue) ?: try {
            modeleFrancais()
        } catch (e: Exception) {
            erreur("Modèle vocal français non installé : ${e.message}")
            return
        }
        val reco = try {
            Recognizer(Model(dossier), TAUX, VocabulaireVocal.json(langue))
        } catch (e: Exception) {
            erreur("Modèle vocal illisible ($langue) : ${e.message}")
            return
        }
        val bt = if (Store.micBt(this) && EcouteBluetooth.disponible(this)) EcouteBluetooth(this, reco, this) else null
        if (bt != null && bt.demarrer()) {
            microBt = bt
            Store.journal(this, "Écoute sur le micro Bluetooth ($langue)")
        } else {
            micro = SpeechService(reco, TAUX).also { it.startListening(this) }
            Store.journal(this, "Écoute sur le micro du téléphone ($langue)")
        }
        Store.setVoixErreur(this, "")
    }

    /** Le modèle français est livré dans les assets ; il est copié dans filesDir la première fois. */
    private fun modeleFrancais(): String {
        val dossier = File(filesDir, "model-fr")
        if (!dossier.isDirectory) {
            val copie = File(filesDir, "model-fr.copie").apply { deleteRecursively() }
            copier("model-fr", copie)
            if (!copie.renameTo(dossier)) throw IOException("copie de model-fr impossible")
        }
        return dossier.path
    }

    private fun copier(chemin: String, cible: File) {
        val enfants = assets.list(chemin).orEmpty()
        if (enfants.isEmpty()) assets.open(chemin).use { e -> cible.outputStream().use { e.copyTo(it) } }
        else enfants.forEach { cible.mkdirs(); copier("$chemin/$it", File(cible, it)) }
    }

    private fun arreterEcoute() {
        micro?.let { it.stop(); it.shutdown() }
        micro = null
        microBt?.arreter()
        microBt = null
    }

    private fun erreur(m: String) {
        Store.setVoixErreur(this, m)
        Store.journal(this, m)
    }

    override fun onDestroy() {
        arreterEcoute()
        TelechargementLangue.desinscrire(this, ecouteurPack)
        if (service === this) service = null
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

    // ── Écouteur Vosk ──
    override fun onPartialResult(hypothesis: String?) {}
    override fun onResult(hypothesis: String?) = reconnu(hypothesis)
    override fun onFinalResult(hypothesis: String?) = reconnu(hypothesis)
    override fun onError(exception: Exception?) = erreur("Erreur d'écoute : ${exception?.message}")
    override fun onTimeout() {}

    private fun reconnu(json: String?) {
        val texte = try { JSONObject(json ?: "").optString("text") } catch (e: Exception) { "" }
        if (texte.isNotBlank()) traiter(texte)
    }

    private fun traiter(texte: String) {
        val langue = Store.langue(this)
        val maintenant = System.currentTimeMillis()
        TestSofty.noter(this, "reconnu", JSONObject().put("texte", texte)
            .put("ecran", TestSofty.ecran(this)).put("batterie", TestSofty.batterie(this)))
        objetEnAttente?.let { relire(it, texte, langue); return }
        if (TestSofty.estCouperMicro(texte)) {
            TestSofty.couper(this)
            dire(this, TestSofty.phraseCouperMicro(langue))
            return
        }
        val eveille = maintenant < eveilJusqua
        val nav = NavigationVocale.analyser(texte, eveille, langue)
        if (!nav.appel) return
        TestSofty.reprendre(this)
        if (nav.sommeil) {
            eveilJusqua = 0L
            dire(this, NavigationVocale.phraseSommeil(langue))
            return
        }
        if (nav.reveil) {
            eveilJusqua = maintenant + NavigationVocale.FENETRE_REVEIL_MS
            dire(this, NavigationVocale.phraseReveil(langue))
            return
        }
        // Dans la fenêtre d'éveil, une phrase sans mot d'éveil en reçoit un.
        val cmd = CommandesVocales.analyser(texte, langue).let {
            if (!it.appel && eveille) CommandesVocales.analyser("softy $texte", langue) else it
        }
        var journee = false
        for (a in cmd.actions) {
            var km: Double? = null
            when (a) {
                "debut", "pause_fin" -> { Store.setArmee(this, true); journee = true }
                "fin", "pause_debut" -> { Store.setArmee(this, false); journee = true }
                "trajet_debut" -> Trajets.debuterManuel(this)
                "trajet_fin" -> km = Trajets.terminerManuel(this)
            }
            Store.ajouter(this, "commande", maintenant, km, action = a)
        }
        if (journee) Trajets.appliquer(this)
        if (cmd.actions.isNotEmpty()) {
            val libelles = CommandesVocales.libelle(langue)
            dire(this, cmd.actions.joinToString(". ") { libelles[it] ?: it })
        }
        val objet = cmd.objet?.takeIf { it.isNotEmpty() }
        if (objet != null) proposerObjet(objet, langue)
        if (cmd.actions.isNotEmpty() || objet != null) {
            MainActivity.reveiller()
            return
        }
        // Aucune action : le menu visé, sinon une intention de navigation non comprise.
        val cible = nav.cible
        if (cible != null) {
            Store.setMenuDemande(this, cible)
            dire(this, NavigationVocale.phraseOuverture(cible, langue))
            MainActivity.reveiller()
        } else if (nav.inconnu) {
            dire(this, NavigationVocale.phraseInconnue(langue))
        }
    }

    /** Objet dicté : relu quand la question de l'objet est active, sinon enregistré tout de suite. */
    private fun proposerObjet(objet: String, langue: String) {
        if (!Store.questionObjet(this)) {
            enregistrerObjet(objet, langue)
            return
        }
        objetEnAttente = objet
        reformuler = false
        dire(this, BilanTrajet.relecture(langue, objet))
        eveilJusqua = System.currentTimeMillis() + NavigationVocale.FENETRE_REVEIL_MS
    }

    private fun enregistrerObjet(objet: String, langue: String) {
        objetEnAttente = null
        Store.ajouter(this, "objet", System.currentTimeMillis(), null, texte = objet)
        dire(this, BilanTrajet.objetValide(langue))
        MainActivity.reveiller()
    }

    /** Réponse à la relecture : oui l'enregistre, non fait redire, autre chose le reformule. */
    private fun relire(objet: String, texte: String, langue: String) {
        val reponse = if (reformuler) null else CommandesVocales.reponseOuiNon(texte, langue)
        when (reponse) {
            "oui" -> enregistrerObjet(objet, langue)
            "non" -> {
                reformuler = true
                dire(this, BilanTrajet.objetRedire(langue))
            }
            else -> proposerObjet(CommandesVocales.nettoyerObjet(texte, langue).ifEmpty { objet }, langue)
        }
    }
}
