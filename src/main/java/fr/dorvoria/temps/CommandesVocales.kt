/*
 * Parses transcribed speech that starts with a wake word into a list of time-tracking actions,
 * dictated text and yes/no answers, using one regex lexicon per language. analyser normalises the
 * text, finds the wake word, cuts off an optional dictation, splits the rest into trunks and maps
 * each trunk's object word and direction word to an action. The direction found in one trunk
 * carries over to the next trunk when that one has an object but no direction word. The collected
 * actions are then sorted by RANG. When the speech is a confirmation question, they are returned
 * as confirmations instead. The dictation keeps its original casing and accents through apresMotif
 * and nettoyerObjet, and objetTextuel prepares free text for a one-line field.
 */
package fr.dorvoria.temps

import java.text.Normalizer
import java.util.Locale

/**
 * Analyseur de commande vocale « Kapy ». Logique pure, sans dépendance Android.
 *
 * Le texte est normalisé (minuscules, sans accents, séparateurs en espaces), puis découpé en
 * troncs. Chaque tronc associe un objet (journée, pause, trajet) à un sens (début, fin) pour
 * former une action ; un idiome peut aussi désigner directement une action. Un mot d'objet
 * (mission, intervention…) introduit une dictée, une tournure de confirmation (« confirme »,
 * « est-ce que »…) rend les actions sans effet, et un tronc sans action reconnue est ignoré.
 * Les actions sont rendues sans doublon, dans l'ordre canonique de [RANG].
 *
 * La classe [Mots] porte le lexique d'une langue ; défaut = fr.
 */
object CommandesVocales {

  /** Actions reconnues. */
  val ACTIONS = listOf("debut", "pause_debut", "pause_fin", "fin", "trajet_debut", "trajet_fin")

  /** Libellés utilisateur des actions. */
  fun libelle(langue: String): Map<String, String> = mots(langue).libelle

  /** Lexique d'une langue. Défaut = fr. */
  private fun mots(langue: String): Mots = when (langue) {
    "en" -> EN
    "es" -> ES
    "de" -> DE
    else -> FR
  }

  /**
   * Lexique d'une langue : regex appliquées au texte normalisé (minuscules, sans accents,
   * séparateurs en espaces).
   */
  private class Mots(
    val libelle: Map<String, String>,
    val appel: Regex,
    val debut: Regex,
    val fin: Regex,
    val coupure: Regex,
    val objTrajet: Regex,
    val objPause: Regex,
    val objJournee: Regex,
    val finPause: Regex,
    val finExclue: Regex,
    val motObjet: Regex,
    val finDe: Regex,
    val lienFinal: Regex,
    val confirmation: Regex,
    val oui: Regex,
    val non: Regex,
    val amorce: Regex,
    // Expressions menant directement à une action, essayées dans l'ordre.
    val idiomes: List<Pair<Regex, String>> = emptyList(),
  )

  /** Lexique français. */
  private val FR = Mots(
    libelle = mapOf(
      "debut" to "Début de journée", "pause_debut" to "Début de pause", "pause_fin" to "Fin de pause",
      "fin" to "Fin de journée", "trajet_debut" to "Début de trajet", "trajet_fin" to "Fin de trajet",
    ),
    appel = Regex("\\b(kapy|kapi|kapie|capi|cappy|capie|cap y|kap y|katy|kathy|cathy|katie|kati|softy|softi|softie|softey|sofi|sofy|soft y|soft i|softee|softty|softaille|softailles|softail|softay|softaye|softai|soft aille|soft ail|sophie|sofie)\\b"),
    debut = Regex("\\b(debut|debuts|debout|de but|commence|commences|commencer|commencons|demarre|demarres|demarrer|demarrons|lance|lances|lancer|lancons|depart|partir|partons|part|pars|ouvre|ouvrir|ouvrons|ouverture|reprise|reprends|reprend|reprenons|reprendre|attaque|attaquer|entame|entamer|embauche|embauchons|prends|prend|prendre|go)\\b"),
    fin = Regex("\\b(fin|fins|faim|fain|feint|finis|finit|fini|finie|finir|finissons|termine|terminee|termines|terminer|terminons|arrete|arretee|arretes|arreter|arretons|arrivee|arrive|arrives|arrivons|clos|cloture|clotures|stop|quitte|quittons|quitter|cesse|cessons|boucle|boucler|bouclons|ferme|fermons|fermer|debauche|debauchons|rentre|rentrons|sorti|sortis|gare|gares|garee|stationne|stationnee)\\b"),
    coupure = Regex("\\s*(?:,|;|\\.|\\bet\\b|\\bpuis\\b|\\bensuite\\b|\\baussi\\b)\\s*"),
    objTrajet = Regex("\\b(trajets?|traj\\w*|tra jets?|tragets?|trages?|trager|tragey|tra gai|tra jai|tra je|tres jets?|trois jets?|route|routes|voiture|vehicule|auto|camion|camionnette|deplacements?|conduite|conduis|conduire|roule|rouler|roulage|voyage|kilometrage|chemin)\\b"),
    objPause = Regex("\\b(pauses?|dejeuner|dejeune|repas|manger|midi|cafe|break|pose|souffle|sieste|diner|dine|cantine|restaurant|resto|casse croute)\\b"),
    objJournee = Regex("\\b(journees?|journe\\w*|jour|travail|service|poste|boulot|taf|tournee|activite|shift|session|astreinte|garde|labeur|turbin)\\b"),
    finPause = Regex("\\b(reprise|reprends|reprend|reprenons|reprendre|fin|finis|termine)\\b"),
    finExclue = Regex("\\bpause\\b.*\\bdebut\\b|\\bdebut\\b"),
    motObjet = Regex("\\b(?:objet|mission|intervention|chantier)\\b(?: du travail| de travail)?"),
    finDe = Regex("\\b(?:fin|finis|fini|termine|terminer|arrete|arreter)\\s+(?:de |d |du |des |la |le |l )*$"),
    lienFinal = Regex("\\s*(?:,|;|\\.|\\bet\\b|\\bpuis\\b|\\bavec\\b|\\bpour\\b|\\ble\\b|\\bla\\b|\\bl\\b|\\bde\\b|\\bd\\b)\\s*$"),
    confirmation = Regex("\\b(confirme|confirmes|confirmez|confirmer|rappelle moi si|rappelle moi|dis moi si|dis moi|est ce que|ai je|as tu|a t il|a t elle|peux tu confirmer|peux tu me dire|sais tu si|sais tu)\\b"),
    // Réponses oui/non pour le dialogue.
    oui = Regex("\\b(?:oui|ouais|ouai|ouaip|ouep|yes|yep|yeah|bien sur|volontiers|d accord|dac|dacc|ok|okay|affirmatif|exactement|exact|absolument|tout a fait|carrement|evidemment|certainement|certes|avec plaisir|je veux bien|vas y|allez y|fais le|faisons ca|correct|parfait|of course|sure)\\b"),
    non = Regex("\\b(?:non|nan|nope|no|negatif|pas d accord|pas maintenant|plus tard|pas besoin|pas de mission|pas de correction|pas la peine|pas necessaire|inutile|surtout pas|jamais|non merci|tant pis|laisse tomber|ca ira|ca va|c est bon|rien|nada|aucune|aucun|annule|annuler|stop)\\b"),
    amorce = Regex("^(?:(?:euh|heu|alors|donc|bon|ben|et|c est|c'est)\\s+)*(?:l |la |le |un |une |d )?(?:objet|mission|intervention|chantier|commentaire)(?: du travail| de travail)?\\s*(?:c est |est |:|,|-)*\\s*"),
    // Idiomes de début/fin (le premier trouvé l'emporte).
    idiomes = listOf(
      Regex("\\b(?:j embauche|on embauche|nous embauchons|embauche|embauchons)\\b") to "debut",
      Regex("\\b(?:je debauche|on debauche|nous debauchons|debauche|debauchons)\\b") to "fin",
      Regex("\\b(?:on y va|c est parti|je pars|on part|nous partons|je roule|on roule|nous roulons|je prends la route|on prend la route|en route|je demarre|on demarre|nous demarrons|je decolle)\\b") to "trajet_debut",
      Regex("\\b(?:je suis arrive|je suis arrivee|on est arrive|on est arrives|nous sommes arrives|j arrive|on arrive|nous arrivons|me voila|nous voila|on y est|je suis gare|je suis gare e|on est gares)\\b") to "trajet_fin",
    ),
  )

  /**
   * English lexicon: it has no idiomes, so an English action always needs both an object word and
   * a direction word (or an inherited direction).
   */
  private val EN = Mots(
    libelle = mapOf(
      "debut" to "Day started", "pause_debut" to "Break started", "pause_fin" to "Break ended",
      "fin" to "Day ended", "trajet_debut" to "Trip started", "trajet_fin" to "Trip ended",
    ),
    appel = Regex("\\b(kapy|kapi|kapie|capi|cappy|capie|cap y|kap y|katy|kathy|cathy|katie|kati|softy|softie|softee|sofy|sofi)\\b"),
    debut = Regex("\\b(start|starts|starting|begin|begins|beginning|go|open|resume|resumes|resuming|back)\\b"),
    fin = Regex("\\b(end|ends|ending|finish|finishes|finishing|stop|stops|arrived|arrive|close|closes|done|over)\\b"),
    coupure = Regex("\\s*(?:,|;|\\.|\\band\\b|\\bthen\\b|\\balso\\b)\\s*"),
    objTrajet = Regex("\\b(trips?|drive|driving|route|car|vehicle|travel)\\b"),
    objPause = Regex("\\b(break|lunch|lunchbreak|meal)\\b"),
    objJournee = Regex("\\b(day|workday|work|shift|job)\\b"),
    finPause = Regex("\\b(resume|resumes|resuming|back|end|ends|finish|finishes)\\b"),
    finExclue = Regex("\\bbreak\\b.*\\bstart\\b|\\bstart\\b"),
    motObjet = Regex("\\b(?:task|mission|job note|work note)\\b(?: for work)?"),
    finDe = Regex("\\b(?:end|finish|stop)\\s+(?:of |for )*$"),
    lienFinal = Regex("\\s*(?:,|;|\\.|\\band\\b|\\bthen\\b|\\bwith\\b|\\bfor\\b|\\bthe\\b|\\bof\\b)\\s*$"),
    confirmation = Regex("\\b(confirm|can you confirm|tell me if|is the|did i|have i|can you tell me|do you know if|do you know)\\b"),
    oui = Regex("\\b(?:yes|yeah|yep|sure|of course|ok|okay|affirmative|exactly|absolutely)\\b"),
    non = Regex("\\b(?:no|nope|negative|not sure|not now|later|no need|no task|never mind|forget it)\\b"),
    amorce = Regex("^(?:(?:uh|um|so|well|and|it s|it is)\\s+)*(?:the |a |an )?(?:task|mission|job note|work note|comment)(?: for work)?\\s*(?:it s |is |:|,|-)*\\s*"),
  )

  /**
   * Spanish lexicon, also without idiomes; oui contains a bare "si", so any standalone "si" in an
   * answer counts as yes.
   */
  private val ES = Mots(
    libelle = mapOf(
      "debut" to "Jornada iniciada", "pause_debut" to "Pausa iniciada", "pause_fin" to "Pausa terminada",
      "fin" to "Jornada terminada", "trajet_debut" to "Trayecto iniciado", "trajet_fin" to "Trayecto terminado",
    ),
    appel = Regex("\\b(kapy|kapi|kapie|capi|cappy|capie|cap y|kap y|katy|kathy|cathy|katie|kati|softy|sofy|sofi|softi)\\b"),
    debut = Regex("\\b(inicio|inicia|iniciar|empieza|empezar|comienza|comenzar|arranca|arrancar|sale|salir|reanuda|reanudar|reanudo)\\b"),
    fin = Regex("\\b(fin|final|termina|terminar|acaba|acabar|para|parar|llegada|llega|llego|cierra|cerrar|stop)\\b"),
    coupure = Regex("\\s*(?:,|;|\\.|\\by\\b|\\bluego\\b|\\bdespues\\b|\\btambien\\b)\\s*"),
    objTrajet = Regex("\\b(trayectos?|viajes?|ruta|coche|vehiculo|desplazamiento)\\b"),
    objPause = Regex("\\b(pausa|descanso|comida|almuerzo|comer)\\b"),
    objJournee = Regex("\\b(jornadas?|dia|trabajo|turno|servicio)\\b"),
    finPause = Regex("\\b(reanuda|reanudar|reanudo|fin|final|termina)\\b"),
    finExclue = Regex("\\bpausa\\b.*\\binicio\\b|\\binicio\\b"),
    motObjet = Regex("\\b(?:tarea|mision|intervencion|obra)\\b(?: de trabajo)?"),
    finDe = Regex("\\b(?:fin|final|termina|para)\\s+(?:de |del |de la )*$"),
    lienFinal = Regex("\\s*(?:,|;|\\.|\\by\\b|\\bluego\\b|\\bcon\\b|\\bpara\\b|\\bel\\b|\\bla\\b|\\bde\\b)\\s*$"),
    confirmation = Regex("\\b(confirma|confirmas|confirmame|puedes confirmar|dime si|dime|me puedes decir|sabes si|sabes)\\b"),
    oui = Regex("\\b(?:si|claro|vale|ok|okay|afirmativo|exacto|por supuesto)\\b"),
    non = Regex("\\b(?:no|negativo|ahora no|mas tarde|no hace falta|sin tarea|dejalo|olvidalo)\\b"),
    amorce = Regex("^(?:(?:eh|pues|entonces|y|es que)\\s+)*(?:la |el |una |un )?(?:tarea|mision|intervencion|obra|comentario)(?: de trabajo)?\\s*(?:es |:|,|-)*\\s*"),
  )

  /**
   * German lexicon without idiomes; umlauts reach these patterns as plain vowels because
   * normalisation strips the combining marks, hence spellings such as "bestatige" and "fur".
   */
  private val DE = Mots(
    libelle = mapOf(
      "debut" to "Arbeitstag begonnen", "pause_debut" to "Pause begonnen", "pause_fin" to "Pause beendet",
      "fin" to "Arbeitstag beendet", "trajet_debut" to "Fahrt begonnen", "trajet_fin" to "Fahrt beendet",
    ),
    appel = Regex("\\b(kapy|kapi|kapie|capi|cappy|capie|cap y|kap y|katy|kathy|cathy|katie|kati|softy|sofy|sofi)\\b"),
    debut = Regex("\\b(start|starte|starten|beginn|beginne|beginnen|los|weiter|fortsetzen|fortsetze)\\b"),
    fin = Regex("\\b(ende|beende|beenden|fertig|stopp|stop|angekommen|ankunft|schliesse|schliessen)\\b"),
    coupure = Regex("\\s*(?:,|;|\\.|\\bund\\b|\\bdann\\b|\\bauch\\b)\\s*"),
    objTrajet = Regex("\\b(fahrt|fahrten|strecke|auto|fahrzeug|weg)\\b"),
    objPause = Regex("\\b(pause|mittagspause|mittag|essen)\\b"),
    objJournee = Regex("\\b(arbeitstag|tag|arbeit|schicht|dienst)\\b"),
    finPause = Regex("\\b(weiter|fortsetzen|fortsetze|ende|beende|fertig)\\b"),
    finExclue = Regex("\\bpause\\b.*\\bstart\\b|\\bstart\\b"),
    motObjet = Regex("\\b(?:aufgabe|auftrag|einsatz|notiz)\\b(?: zur arbeit)?"),
    finDe = Regex("\\b(?:ende|beende|fertig)\\s+(?:von |der |des )*$"),
    lienFinal = Regex("\\s*(?:,|;|\\.|\\bund\\b|\\bdann\\b|\\bmit\\b|\\bfur\\b|\\bder\\b|\\bdie\\b|\\bdas\\b|\\bvon\\b)\\s*$"),
    confirmation = Regex("\\b(bestatige|bestatigen|kannst du bestatigen|sag mir ob|sag mir|kannst du mir sagen|weisst du ob|weisst du)\\b"),
    oui = Regex("\\b(?:ja|klar|genau|ok|okay|bestatigt|sicher|naturlich)\\b"),
    non = Regex("\\b(?:nein|negativ|nicht sicher|jetzt nicht|spater|nicht notig|keine aufgabe|vergiss es|lass es)\\b"),
    amorce = Regex("^(?:(?:ah|also|und|es ist)\\s+)*(?:die |der |das |eine |ein )?(?:aufgabe|auftrag|einsatz|notiz|kommentar)(?: zur arbeit)?\\s*(?:ist |:|,|-)*\\s*"),
  )

  /** Résultat de l'analyse — [ignores] = troncs sans action reconnue ; [objet] = dictée qui suit
   *  le mot d'objet ; [confirmations] = actions citées dans une question de confirmation. */
  data class Resultat(
    val appel: Boolean,
    val actions: List<String>,
    val ignores: List<String>,
    val objet: String? = null,
    val confirmations: List<String> = emptyList(),
  )

  /** Normalisation FINE : minuscules + accents retirés, caractères parasites → espaces,
   *  `,.;:` conservés. */
  private fun lisse(t: String?) =
    Normalizer.normalize(t ?: "", Normalizer.Form.NFC).lowercase()
      .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("[\\u0300-\\u036f]"), "") }
      .replace(Regex("[\u2019'`]"), " ").replace(Regex("[^a-z0-9 ,.;:]"), " ")

  /** Texte qui suit le premier motif de [re], cherché sur la forme lissée et coupé dans le texte
   *  ORIGINAL : l'objet garde ses accents et ses « : ». Si le lissage change la longueur, la
   *  coupure se fait sur le texte normalisé pour éviter un décalage. */
  private fun apresMotif(texte: String?, re: Regex): String? {
    // NFC first, so that a decomposed accent in the input is one code point here, like in the
    // precomposed form lisse works from.
    val original = Normalizer.normalize(texte ?: "", Normalizer.Form.NFC)
    // lisse keeps one output character per input character as long as lowercasing and accent
    // stripping do not change the length, so match indices in lisse are also valid in original.
    val lisse = lisse(original)
    // A pattern with no match gives null, which callers treat as "nothing to cut".
    val m = re.find(lisse) ?: return null
    // When the lengths are equal, the cut happens in the original text, keeping capitals, accents
    // and colons that lisse would have flattened.
    return if (lisse.length == original.length) original.substring(m.range.last + 1)
    else {
      // Fallback when lengths differ: normaliser also drops ':' and collapses spaces, so the
      // returned text is lowercase and unaccented.
      val n = normaliser(original)
      // The pattern is searched again on n because the indices from lisse do not apply there; this
      // can still give null if the pattern only matched on a colon-bearing form.
      re.find(n)?.let { n.substring(it.range.last + 1) }
    }
  }

  /** Réponse oui/non : si les deux sont présents, le premier dit l'emporte ; sinon celui qui est
   *  présent ; sinon null. */
  fun reponseOuiNon(texte: String?, langue: String = "fr"): String? {
    // An unknown language code falls back to the French lexicon.
    val m = mots(langue)
    // Matching runs on normalised text, so "D'accord" becomes "d accord" and matches the oui list.
    val t = normaliser(texte)
    // find returns the earliest match, which the tie-break below relies on.
    val oui = m.oui.find(t)
    val non = m.non.find(t)
    return when {
      // When both are present, the earlier one wins: "oui, enfin non" gives "oui", and "non, d
      // accord" gives "non".
      oui != null && non != null -> if (oui.range.first < non.range.first) "oui" else "non"
      oui != null -> "oui"
      // With neither present the result is null, meaning the reply was not understood.
      non != null -> "non"
      else -> null
    }
  }

  /** Objet/commentaire PRÉPARÉ pour l'insertion dans un champ : saisie sur une ligne, sans
   *  retour à la ligne, sans balise ou caractère de contrôle, au max 200, majuscule initiale. */
  fun objetTextuel(texte: String?): String {
    // Control characters, DEL and angle brackets become spaces, whitespace runs collapse to one
    // space, and the text is cut to OBJET_MAX characters; the second trim removes a space left at
    // the cut.
    val nettoye = Normalizer.normalize(texte ?: "", Normalizer.Form.NFC)
      .replace(Regex("[\\u0000-\\u001f\\u007f<>]"), " ").replace(Regex("\\s+"), " ").trim().take(OBJET_MAX).trim()
    // Only the first character is upper-cased; the rest keeps the dictated casing.
    return if (nettoye.isEmpty()) "" else nettoye.substring(0, 1).uppercase() + nettoye.substring(1)
  }

  /**
   * Length cap in UTF-16 chars applied by objetTextuel through take.
   */
  const val OBJET_MAX = 200

  /** Nettoie l'objet extrait : retire en cascade les amorces formelles, articles compris, puis
   *  les hésitations et la ponctuation de bord. */
  fun nettoyerObjet(texte: String?, langue: String = "fr"): String {
    // The lexicon supplies the amorce pattern, which strips the spoken lead-in of a dictation.
    val m = mots(langue)
    // Same single-line sanitising as objetTextuel, done first so that amorce's "^" anchor sees the
    // real start.
    var t = Normalizer.normalize(texte ?: "", Normalizer.Form.NFC)
      .replace(Regex("[\\u0000-\\u001f\\u007f<>]"), " ").replace(Regex("\\s+"), " ").trim()
    // Up to three stacked lead-ins are removed. For example, "Mission : mission Chaudière" loses
    // "Mission : " on the first pass and "mission " on the second, leaving "Chaudière".
    repeat(3) {
      // amorce needs an object word such as mission or comment, so text without one gives null and
      // stays as it is.
      val s = apresMotif(t, m.amorce)
      // return@repeat only ends this pass; the remaining passes run again but find nothing new.
      if (s == null || s == t) return@repeat
      t = s.trim()
    }
    // Each of these replacements removes a single leading hesitation and then a single
    // "c'est/est"-style copula, in every supported language. The final one strips leading
    // punctuation and trailing separators, but not a trailing period.
    t = t.replace(Regex("^(?:euh|heu|alors|donc|bon|ben|uh|um|so|well|eh|pues|entonces|ah|also)\\s+", RegexOption.IGNORE_CASE), "")
      .replace(Regex("^(?:c['\u2019 ]est|est|it s|it is|es que|es ist)\\s+", RegexOption.IGNORE_CASE), "")
      .replace(Regex("^[\\s:;,.\\-]+|[\\s:;,]+$"), "").take(OBJET_MAX).trim()
    // Same capitalisation rule as objetTextuel: the first character is upper-cased and empty stays
    // empty.
    return if (t.isEmpty()) "" else t.substring(0, 1).uppercase() + t.substring(1)
  }

  /**
   * Normalisation used for matching commands: unlike lisse it also drops ':' and collapses and
   * trims whitespace. Indices into its output therefore do not map back to the raw text.
   */
  fun normaliser(texte: String?): String {
    val t = (texte ?: "").lowercase()
    // NFD splits accented letters into base letter plus combining mark, and the range removes the
    // marks: "journée" becomes "journee".
    val sansAccents = Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("[\\u0300-\\u036f]"), "")
    // Apostrophes become spaces, so "j'arrive" turns into "j arrive", the form the idiomes expect.
    return sansAccents.replace(Regex("[\u2019'`]"), " ").replace(Regex("[^a-z0-9 ,.;]"), " ").replace(Regex("\\s+"), " ").trim()
  }

  /** Analyse une commande vocale « Kapy ». appel=false → la parole n'est PAS une commande.
   *  [langue] : fr par défaut. */
  fun analyser(texte: String?, langue: String = "fr"): Resultat {
    // The lexicon is chosen once and every later step uses it, so the language must match the
    // speech.
    val m = mots(langue)
    val t = normaliser(texte)
    // Without a wake word nothing else is analysed, and the result has no actions, no ignored
    // trunks and no dictation.
    val mAppel = m.appel.find(t) ?: return Resultat(false, emptyList(), emptyList())
    // Only text after the first wake word counts. Separators right after it are dropped, so "kapy,
    // fin de pause" gives "fin de pause".
    var apres = t.substring(mAppel.range.last + 1).replace(Regex("^[ ,.;]+"), "")

    // DICTÉE : un mot d'objet (objet/mission/intervention/chantier) qui ne suit pas « fin de… »
    // introduit le texte à écrire, qui n'est pas analysé comme commande. La coupure s'applique
    // sur le texte ORIGINAL : l'objet garde sa casse et ses accents.
    var objet: String? = null
    // A dictation starts only when the object word is not the tail of "fin de…". In "kapy fin de
    // mission" the prefix "fin de " matches finDe, so "mission" is ordinary command text.
    val mObjet = m.motObjet.find(apres)
    if (mObjet != null && !m.finDe.containsMatchIn(apres.substring(0, mObjet.range.first))) {
      // The dictation is cut from the raw text (after the wake word, then after the object word).
      // Only if that fails does it fall back to the normalised, lowercase remainder.
      val brut = apresMotif(texte, m.appel)?.let { apresMotif(it, m.motObjet) }
        ?: apres.substring(mObjet.range.last + 1)
      // Example: "Kapy fin de journée, mission Réparation chaudière" gives objet "Réparation
      // chaudière".
      objet = nettoyerObjet(brut, langue)
      // Everything from the object word on is removed from the command part, and so is a dangling
      // linker. The example above leaves "fin de journee" to parse as commands.
      apres = m.lienFinal.replace(apres.substring(0, mObjet.range.first), "").trim()
    }

    // Confirmation (« confirme… », « rappelle-moi si… », « est-ce que… », « dis-moi si… ») =
    // QUESTION : les actions trouvées sont rendues comme confirmations, sans effet.
    val estConfirmation = m.confirmation.containsMatchIn(apres)

    // Holds the actions in the order they were first found; they are sorted by RANG only after the
    // loop.
    val trouvees = mutableListOf<String>()
    // Keeps the raw text of trunks that had neither a usable action nor an idiome, returned for
    // display or re-prompting.
    val ignores = mutableListOf<String>()
    // Direction carried from the previous trunk. Example: "fin de trajet et de journee" gives
    // trajet_fin and then fin, because "de journee" inherits "fin".
    var dernierSens: String? = null
    // coupure splits on punctuation and conjunctions such as "et" and "puis", so each trunk
    // normally holds one action.
    for (tronc in m.coupure.split(apres).filter { it.isNotEmpty() }) {
      // A repeated wake word inside the command starts a new intent, so "kapy fin de trajet, kapy
      // journee" leaves "journee" without a direction.
      if (m.appel.containsMatchIn(tronc)) dernierSens = null // ré-appel explicite = nouvelle intention
      // L'appel est retiré du tronc avant de chercher les mots de contenu.
      val scan = m.appel.replace(tronc, "").trim()
      // A trunk that held only the wake word is skipped and is not counted as ignored.
      if (scan.isEmpty()) continue
      // The object is checked in order trajet, pause, journee: a trunk naming both the car and a
      // break counts as trajet.
      val obj: String? = when {
        m.objTrajet.containsMatchIn(scan) -> "trajet"
        m.objPause.containsMatchIn(scan) -> "pause"
        m.objJournee.containsMatchIn(scan) -> "journee"
        else -> null
      }
      // A fin word only counts when no finExclue pattern is present in the same trunk.
      val estFin = m.fin.containsMatchIn(scan) && !m.finExclue.containsMatchIn(scan)
      val estDebut = m.debut.containsMatchIn(scan)
      // Sans mot de sens, le tronc reprend le sens du précédent.
      val sens: String? = when {
        // Debut is checked before fin, so a trunk containing words from both lists takes the
        // "debut" direction.
        estDebut -> "debut"
        // When neither word is present, the previous trunk's direction is used; it may still be
        // null.
        estFin -> "fin"
        else -> dernierSens
      }
      // Sans objet reconnu, ou sans mot de sens dans le tronc, un idiome suffit à désigner l'action.
      if (obj == null || !(estDebut || estFin)) {
        // Idiomes are tried when no object word or no direction word of its own was found ("on
        // roule" names the trip by its object words), and the first pattern in list order wins.
        val idiome = m.idiomes.firstOrNull { it.first.containsMatchIn(scan) }
        if (idiome != null) {
          // An idiome adds its action directly. Example: "termine la journee, j arrive" gives fin
          // and then trajet_fin.
          if (idiome.second !in trouvees) trouvees.add(idiome.second)
          // Idiomes clear the carried direction, so the next trunk cannot inherit from them.
          dernierSens = null
          continue
        }
      }
      // Both an object and a direction are needed; otherwise the trunk goes to ignores.
      if (obj != null && sens != null) {
        val action = when (obj) {
          "journee" -> if (sens == "debut") "debut" else "fin"
          "pause" -> when {
            // Words such as "reprise" override the direction for breaks: "reprise" is also a debut
            // word, yet "reprise apres la pause" gives pause_fin.
            m.finPause.containsMatchIn(scan) -> "pause_fin"
            // When there is no finPause word, a "debut" direction starts the break and anything
            // else ends it.
            sens == "debut" -> "pause_debut"
            else -> "pause_fin"
          }
          else -> if (sens == "debut") "trajet_debut" else "trajet_fin"
        }
        // Jamais de doublon.
        if (action !in trouvees) trouvees.add(action)
        // Only a trunk that produced an action updates the carried direction; ignored trunks leave
        // it as it was.
        dernierSens = sens
      } else {
        // Objet ou sens manquant → tronc IGNORÉ.
        ignores.add(tronc)
      }
    }
    // Ordre d'exécution CANONIQUE selon RANG, quel que soit l'ordre dit
    // (« terminé, j'arrive » = trajet_fin PUIS fin). Tri stable par rang : égalité à l'ordre vocal.
    trouvees.sortBy { RANG[it] ?: 99 }
    // A confirmation question never returns actions to perform. For example, "kapy est ce que j ai
    // commence la journee" yields confirmations [debut] and an empty action list.
    return if (estConfirmation) {
      Resultat(true, emptyList(), ignores, objet = objet, confirmations = trouvees)
    } else {
      // Ignored trunks and the dictation are returned in both branches.
      Resultat(true, trouvees, ignores, objet = objet)
    }
  }

  /**
   * Execution order: debut 0, trajet_fin 1, pause_fin 2, pause_debut 3, trajet_debut 4, fin 5.
   * "fin de pause et debut de trajet" sorts as pause_fin then trajet_debut.
   */
  private val RANG = mapOf(
    "debut" to 0, "trajet_fin" to 1, "pause_fin" to 2,
    "pause_debut" to 3, "trajet_debut" to 4, "fin" to 5,
  )
}
