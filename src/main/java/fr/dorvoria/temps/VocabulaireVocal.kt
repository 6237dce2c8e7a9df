/*
 * Holds fixed speech-recognition word lists: one per language, plus a separate wake-word list. It
 * serialises them as JSON string arrays, with "[unk]" appended. liste maps "en", "es" and "de" to
 * their own lists and sends any other code, including the default empty string, to French. couvre
 * tests whether every word of a normalised phrase appears in the chosen list once accents are
 * stripped. Each list is deduplicated once, when the object is initialised, and the lists are
 * never modified afterwards.
 */
package fr.dorvoria.temps

import java.text.Normalizer

/**
 * Vocabulaire accepté par la reconnaissance vocale, par langue, et mots de la veille.
 */
object VocabulaireVocal {

    /** Vocabulaire français (dédoublonné). */
    val MOTS: List<String> get() = MOTS_FR

    /**
     * Wake-word variants, used only by jsonVeille. liste never returns this list, so couvre never
     * checks phrases against it. distinct() keeps the first occurrence of each entry and preserves
     * the original order, which is also the order written to the JSON.
     */
    private val MOTS_VEILLE: List<String> = listOf(
        "kapy","kapi","kapie","capi","cappy","capie","katy","kathy","cathy","katie","kati",
        "softy","softi","softie","softey","sofi","sofy","soft","sophie","sofie","softee","softty",
        "softaille","softailles","softail","softay","softaye","softai",
        "aille","cap","okay","y","kap","okey","i","ail").distinct()

    /**
     * MOTS reads this list through a getter. Kotlin initialises object properties in textual
     * order, so a stored initializer on MOTS, which is declared above, would run before this list
     * exists. The source repeats entries such as "arrêtes", "arrivée" and "bilan", and distinct()
     * keeps only their first position. Entries keep their accents here, so json emits accented
     * words, while couvre compares accent-stripped forms.
     */
    private val MOTS_FR: List<String> = listOf(
        "kapy","kapi","kapie","capi","cappy","capie","katy","kathy","cathy","katie","kati",
        "softy","softi","softie","sofi","sofy","soft","sophie","sofie",
        "softaille","softailles","softail","softay","softai","aille",
        "cap","réveil","réveille","réveiller","réveilles","debout",
        "y","amène","pointe","kap","entends","coucou","salut","bonjour","bonsoir","allo",
        "softey","i","hola","softee","donc","alors","softty","softaye","ail","de","bonne","nuit","dodo","dors",
        "dort","dormir","discussion","conversation","session","tais","silence","complet","arrêtes",
        "écoute","stoppe","mets","veille","coucher","ouvrir","plus","tard","bientôt","go","fin",
        "revoir","confirme","confirmes","confirmez","confirmer","rappelle","et","tra","jet","jets","gai",
        "jai","je","elle","peux","sais","très","trois","café","accueil","menu","principal","écran","page",
        "module","retour","retourne","retourner","reviens","revenir","dîne","arrière",
        "jour","précédente","temps","stock","stocks","frais","taf","notes","note",
        "objet","mémos","tickets","ticket","trajet","trajets","kilométrique",
        "kilométriques","envoi","envoyer","export","devis","commande","commandes","maintenance","du",
        "messages","message","messagerie","espace","perso","personnel","intervention","chantier","d","réglages",
        "réglage","paramètres","paramètre","diagnostic","diagnostics","sécuritaire",
        "sécuritaires","la","intrusion","intrusions","alarme","alarmes",
        "électrique","électriques","contrôle","contrôles","entreprise","entreprises",
        "le","hygiène","l","protection","immobilier","immobiliers","immo","bilan","bilans",
        "compétence","compétences","infirmier","infirmiers","nanda","duerp","document","unique",
        "ouvre","pour","ouvres","moi","si","aller","allez","affiche","afficher","montre","montrer",
        "lance","lancer","dis","est","ce","que","ai","as","tu","a","vers","t","il","des","me",
        "dire","oui","plaît","yep","début","débuts","commence","commencer","démarre",
        "démarrer","départ","partir","pars","reprise","reprends","reprend","yeah","finis","fini",
        "termine","terminer","arrête","arrêter","arrivée","arrive","clos","clôture",
        "stop","journée","travail","service","poste","boulot","pause","déjeuner","repas",
        "manger","midi","route","voiture","véhicule","déplacement","puis","ensuite","aussi",
        "sûr","ouais","ouai","dac","ok","veux","okay","vas","okey","ça","accord","volontiers","bien",
        "of","affirmatif","exactement","absolument","négatif","non","maintenant","besoin",
        "mission","aucune","tant","nan","laisse","tomber","no","pas","merci","yes","pis","nope",
        "commences","commençons","démarres","démarrons","lances","lançons","partons",
        "part","ouvrons","ouverture","reprenons","reprendre","attaque","attaquer","entame","entamer",
        "embauche","embauchons","débauche","débauchons","prends","prend","prendre","ira","finit",
        "finir","finissons","termines","terminons","arrêtes","arrêtons","arrives","arrivons",
        "clôtures","quitte","quittons","quitter","cesse","cessons","boucle","boucler","bouclons",
        "ferme","fermons","fermer","rentre","rentrons","sorti","sortis","gare","gares","va",
        "garée","stationne","stationnée","routes","auto","camion","camionnette",
        "déplacements","conduite","conduis","conduire","roule","rouler","roulons","roulage","voyage",
        "kilométrage","chemin","pauses","déjeune","c","break","pose","souffle","sieste",
        "dîner","bon","cantine","restaurant","resto","casse","croûte","journées","commentaire",
        "tournée","activité","shift","astreinte","garde","labeur","turbin","un","une","parti",
        "suis","arrivé","arrivée","arrivés","sommes","nous","voilà","euh","décolle",
        "heu","demi","ouaip","ouep","ben","j","dacc","exact","tout","on","fait","carrément",
        "évidemment","certainement","certes","avec","plaisir","en","e","fais","faisons","correct",
        "parfait","lève","course","sure","toi","es","peine","nécessaire","inutile","surtout","jamais",
        "m","rien","nada","aucun","annule","annuler","correction","corrige","corriger","éteins",
        "éteindre","éteignez","extinction","vous","but","faim","fain","feint","fins","traget",
        "tragets","trage","trages","trager","tragey","stoc","stok","stay","réception",
        "réceptions","sortie","sorties","livraison","livraisons","hey","bons","avis","transfert",
        "transferts","transférer","inventaire","inventaires","historique","historiques","intendance",
        "intendances","intendant","ménage","ménages","signaler","signalement","panne","pannes",
        "travaux","carnet","dépannage","dépannages","dépanner","hé",
        "résume","résumer","récapitulatif","récap","point","bilan",
        "ho","s","te","stp","au","lit","écouter","bye","byebye","coupe","micro","couper","coupez","ton",
        "microphone","fermes","fermez","sécurité","hse","gmao","ndf","mon","mémo","accueille","cueil",
        "peu","vie","précédent","coupes","finie","terminée","arrêtée"
    ).distinct()

    /**
     * Returned by liste for "en". Besides English words, it reuses the wake-word variants. The
     * repeated "task" is collapsed by distinct().
     */
    private val MOTS_EN = listOf("softy","softie","softee","sofy","sofi","wake","wakes","waking","kapy","kapi","hello","kapie","capi","cappy",
        "well","capie","cap","y","kap","sleep","night","katy","goodbye","stop","listening","quiet","silent",
        "mode","kathy","later","soon","that","cathy","katie","confirm","confirms","tell","kati","go","can","you",
        "resuming","stops","car","did","have","of","home","menu","main","screen","page","back","return",
        "previous","time","stock","expenses","expense","notes","note","memo","memos","receipt","receipts",
        "trip","trips","mileage","send","export","quote","order","orders","maintenance","messages",
        "message","personal","me","settings","setting","preferences","diagnostics","security","company",
        "report","reports","open","show","start","starts","starting","begin","begins","beginning","the",
        "if","is","i","do","for","know","with","please","end","ends","ending","finish","finishes",
        "finishing","arrived","arrive","close","closes","done","over","day","workday","work","shift",
        "job","break","lunch","lunchbreak","meal","resume","resumes","drive","driving","route","yeah",
        "vehicle","travel","then","also","and","yes","yep","ok","sure","no","course","it","okay",
        "affirmative","exactly","absolutely","s","nope","negative","not","now","need","task","never",
        "mind","forget","a","task","mission","comment",
        "an","uh","um","so","softi","softey","soft","softty","softaille","softailles","softail",
        "softay","softaye","softai","aille","ail","sophie","sofie","up","are","there","hear","hi","hey",
        "yo","to","good","be","we","re","see","bye","mute","microphone","mic","my","module","intrusion",
        "intrusions","alarm","alarms","diagnostic","electrical","check","checks","inspection",
        "inspections","hse","health","safety","cmms","property","real","estate","skill","assessment",
        "skills","competency","competencies","nursing","nanda","duerp","risk","stocks","quotes","space",
        "preference").distinct()
    /**
     * Returned by liste for "es". Most entries are unaccented, but a few keep accents, such as
     * "después", "día" and "sí". couvre strips accents from the vocabulary side before comparing.
     * The repeated "luego" and "tarea" appear only once after distinct().
     */
    private val MOTS_ES = listOf("softy",
        "sofy","sofi","softi","despierta","despiertate","hola","buenas","kapy","kapi","pues","entonces","kapie",
        "capi","duerme","duermete","silencio","modo","espera","adios","chau","hasta","luego","para",
        "ahora","cappy","tarde","pronto","capie","cap","confirma","confirmas","confirmame","dime","y",
        "puedes","sabes","kap","puede","inicio","menu","principal","pantalla","pagina","volver","atras",
        "anterior","regresar","tiempo","stock","gastos","gasto","notas","nota","memo","memos","ticket",
        "tickets","trayecto","trayectos","viaje","viajes","kilometraje","enviar","exportar","cotizacion",
        "pedido","pedidos","mantenimiento","mensajes","mensaje","personal","katy","kathy","ajustes","ajuste",
        "configuracion","diagnostico","seguridad","empresa","informe","informes","abre","abrir","muestra",
        "mostrar","inicia","iniciar","empieza","empezar","comienza","comenzar","arranca","arrancar","cathy",
        "katie","kati","sale","salir","reanudo","fin","del","parar","stop","favor","después","final","termina","terminar",
        "acaba","acabar","llegada","llega","llego","cierra","cerrar","jornada","almuerzo","trabajo","turno",
        "servicio","pausa","descanso","comida","jornadas","comer","reanuda","reanudar","coche","vehiculo",
        "ruta","desplazamiento","luego","tambien","claro","vale","día","okay","afirmativo","exacto",
        "supuesto","de","negativo","hace","falta","tarea","dejalo","olvidalo","tarea","mision",
        "comentario",
        "intervención","obra","la","con","el","confirmar","sí","me","decir","ok","por","no","más","sin",
        "es","una","un","eh","que","softie","softey","soft","i","softee","softty","softaille",
        "softailles","softail","softay","softaye","softai","aille","ail","sophie","sofie","estás","ahí",
        "escuchas","oye","noches","deja","escuchar","eso","todo","corta","micro","cortar","micrófono",
        "módulo","ve","a","intrusiones","alarma","alarmas","eléctrico","eléctricos","diagnósticos",
        "revisión","eléctrica","hse","higiene","gmao","inmobiliario","inmobiliarios","inmobiliaria",
        "inmobiliarias","evaluación","competencias","competencia","enfermería","nanda","duerp",
        "riesgos","stocks","cotizaciones","espacio","mi").distinct()
    /**
     * Returned by liste for "de". Umlaut-free spellings such as "zuruck" and "offne" sit beside
     * umlauted ones such as "für" and "hörst". The repeated "aufgabe" and "auftrag" are removed by
     * distinct().
     */
    private val MOTS_DE = listOf("softy",
        "sofy","sofi","wach","kapy","hallo","kapi","kapie","also","capi","cappy","capie","schlaf","schlafen",
        "stille","ruhe","modus","warte","tschuss","wiedersehen","spater","cap","bald","y","kap",
        "bestatige","bestatigen","katy","kathy","cathy","kannst","katie","weisst","kati","start","menu",
        "hauptmenu","bildschirm","seite","zuruck","vorherige","zeit","lager","ausgaben","ausgabe",
        "notizen","notiz","memo","memos","beleg","belege","fahrt","fahrten","kilometer","senden",
        "exportieren","angebot","auftrag","auftrage","wartung","nachrichten","nachricht","personlich",
        "mein","meine","einstellungen","einstellung","diagnose","sicherheit","firma","bericht","berichte",
        "offne","offnen","zeige","zeigen","starte","starten","beginn","beginne","beginnen","los","fortsetze",
        "stopp","stop","eine","und","fahrzeug","weg","bitte","ende","beende","beenden","fertig","angekommen",
        "ankunft","schliesse","schliessen","arbeitstag","tag","arbeit","schicht","dienst","pause",
        "mittagspause","mittag","essen","weiter","fortsetzen","auto","zur","strecke","einsatz","dann",
        "auch","klar","genau","von","okay","bestatigt","sicher","naturlich","nein","negativ","notig",
        "aufgabe","vergiss","der","lass","aufgabe","auftrag","kommentar",
        "des","mit","für","die","das","du","sag","mir","ob","sagen","ja","ok","jetzt","nicht","keine",
        "es","ist","ein","ah","softi","softie","softey","soft","i","softee","softty","softaille",
        "softailles","softail","softay","softaye","softai","aille","ail","sophie","sofie","auf",
        "wachen","bist","da","hörst","mich","hey","aeh","gehen","gute","nacht","hör","zu","hören",
        "ruhemodus","war","s","bis","mikrofon","aus","stumm","mikro","modul","gehe","einbruch","alarm",
        "alarme","alarmanlage","elektro","elektrodiagnose","elektrische","prüfung","kontrolle",
        "unternehmenssicherheit","unternehmen","hse","arbeitsschutz","wartungsdiagnose","immobilien",
        "kompetenzbilanz","kompetenzen","pflegediagnose","nanda","duerp","gefährdungsbeurteilung",
        "angebote","bereich","persönlicher","startbildschirm").distinct()

    /**
     * Builds a new string on every call from the immutable wake-word list.
     */
    fun jsonVeille(): String {
        // "[unk]" is added after deduplication, so it always comes last. It is never compared
        // against other entries.
        val list = MOTS_VEILLE + "[unk]"
        // Each entry is wrapped in double quotes verbatim, with no escaping, so entries must not
        // contain a double quote or backslash. For example, ["kapy","cap"] plus "[unk]" becomes
        // ["kapy","cap","[unk]"].
        return list.joinToString(",", "[", "]") { "\"$it\"" }
    }

    /** Vocabulaire de la langue demandée ; français par défaut. */
    private fun liste(langue: String): List<String> = when (langue) {
        "en" -> MOTS_EN
        "es" -> MOTS_ES
        "de" -> MOTS_DE
        else -> MOTS_FR
    }

    /**
     * Unknown or empty language codes produce the French array, so json() and json("fr") return
     * the same text.
     */
    fun json(langue: String = ""): String {
        // Builds the same shape as jsonVeille, but from the full vocabulary of the chosen
        // language. "[unk]" again comes last.
        val list = liste(langue) + "[unk]"
        return list.joinToString(",", "[", "]") { "\"$it\"" }
    }

    /**
     * NFD splits an accented letter into its base letter followed by combining marks, and \p{M}+
     * then removes those marks. For example, "réveillé" becomes "reveille" and "écran" becomes
     * "ecran".
     */
    private fun sansAccent(t: String): String = Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")

    /** vrai si TOUS les mots de la phrase (après normalisation + accents) sont dans le vocabulaire. */
    fun couvre(phrase: String, langue: String = ""): Boolean {
        // The set is rebuilt on each call. Stripping accents can merge entries: the Spanish "si"
        // and "sí" would both become "si".
        val ok = liste(langue).map { sansAccent(it) }.toSet()
        // Splits on single spaces and drops the empty tokens left by doubled or edge spaces.
        // Whether phrase words lose their accents depends on CommandesVocales.normaliser. A word
        // matches only if the result equals the unaccented vocabulary form.
        val n = CommandesVocales.normaliser(phrase).split(' ').filter { it.isNotEmpty() }
        // all() is true on an empty list, so a phrase that normalises to no words counts as
        // covered. For example, "bonjour kapy" gives ["bonjour","kapy"]; both are in the French
        // list, so the result is true if normaliser keeps them unchanged. Adding one unknown word
        // makes it false.
        return n.all { it in ok }
    }
}
