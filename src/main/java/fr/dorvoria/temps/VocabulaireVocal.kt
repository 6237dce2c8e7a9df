package fr.dorvoria.temps

import java.text.Normalizer

/**
 * Vocabulaire accepté par la reconnaissance vocale, par langue, et mots de la veille.
 */
object VocabulaireVocal {

    /** Vocabulaire français (dédoublonné). */
    fun getMOTS(): List<String> = MOTS_FR

    private val MOTS_VEILLE: List<String> = listOf(
        "kapy","kapi","kapie","capi","cappy","capie","katy","kathy","cathy","katie","kati",
        "softy","softi","softie","softey","sofi","sofy","soft","sophie","sofie","softee","softty",
        "softaille","softailles","softail","softay","softaye","softai",
        "aille","","okay","","","okey","","").distinct()

    private val MOTS_FR: List<String> = listOf(
        "kapy","kapi","kapie","capi","cappy","capie","katy","kathy","cathy","katie","kati",
        "softy","softi","softie","sofi","sofy","soft","sophie","sofie",
        "softaille","softailles","softail","softay","softai","aille",
        "","réveil","réveille","réveiller","réveilles","debout",
        "","amène","pointe","","entends","coucou","salut","bonjour","bonsoir","allo",
        "","","hola","","donc","alors","","","","","bonne","nuit","dodo","dors",
        "dort","dormir","discussion","conversation","session","tais","silence","complet","arrêtes",
        "écoute","stoppe","mets","veille","coucher","","plus","tard","bientôt","","",
        "revoir","confirme","confirmes","confirmez","confirmer","rappelle","","","","","",
        "","","elle","peux","sais","","","","accueil","menu","principal","écran","page",
        "module","retour","retourne","retourner","reviens","revenir","","arrière",
        "","précédente","temps","stock","stocks","frais","","notes","note",
        "","mémos","tickets","ticket","trajet","trajets","kilométrique",
        "kilométriques","envoi","envoyer","export","devis","commande","commandes","maintenance","",
        "messages","message","messagerie","espace","perso","personnel","","","","réglages",
        "réglage","paramètres","paramètre","diagnostic","diagnostics","sécuritaire",
        "sécuritaires","","intrusion","intrusions","alarme","alarmes",
        "électrique","électriques","contrôle","contrôles","entreprise","entreprises",
        "","hygiène","","protection","immobilier","immobiliers","immo","bilan","bilans",
        "compétence","compétences","infirmier","infirmiers","nanda","duerp","document","unique",
        "ouvre","","ouvres","","","aller","allez","affiche","afficher","montre","montrer",
        "lance","lancer","","","","","","","","","vers","","","des","",
        "","","plaît","","début","débuts","commence","commencer","démarre",
        "démarrer","départ","partir","pars","reprise","reprends","reprend","","finis","fini",
        "termine","terminer","arrête","arrêter","arrivée","arrive","clos","clôture",
        "stop","journée","travail","service","poste","boulot","pause","déjeuner","repas",
        "manger","midi","route","voiture","véhicule","déplacement","puis","ensuite","aussi",
        "","ouais","ouai","","","","okay","","okey","","accord","volontiers","bien",
        "","affirmatif","exactement","absolument","négatif","","maintenant","besoin",
        "mission","aucune","tant","","laisse","tomber","","","merci","yes","","nope",
        "commences","commençons","démarres","démarrons","lances","lançons","partons",
        "part","ouvrons","ouverture","reprenons","reprendre","attaque","attaquer","entame","entamer",
        "embauche","embauchons","débauche","débauchons","prends","prend","prendre","","finit",
        "finir","finissons","termines","terminons","arrêtes","arrêtons","arrives","arrivons",
        "clôtures","quitte","quittons","quitter","cesse","cessons","boucle","boucler","bouclons",
        "ferme","fermons","fermer","rentre","rentrons","sorti","sortis","gare","gares","",
        "garée","stationne","stationnée","routes","auto","camion","camionnette",
        "déplacements","conduite","conduis","conduire","roule","rouler","roulons","roulage","voyage",
        "kilométrage","chemin","pauses","déjeune","","break","pose","souffle","sieste",
        "dîner","","cantine","restaurant","resto","casse","croûte","journées","",
        "tournée","activité","shift","astreinte","garde","labeur","turbin","","","parti",
        "suis","arrivé","arrivée","arrivés","sommes","nous","voilà","","décolle",
        "","demi","ouaip","ouep","","","dacc","exact","tout","","fait","carrément",
        "évidemment","certainement","certes","avec","plaisir","","","fais","faisons","correct",
        "parfait","","course","sure","","","peine","nécessaire","inutile","surtout","jamais",
        "","rien","nada","aucun","annule","annuler","correction","corrige","corriger","éteins",
        "éteindre","éteignez","extinction","vous","but","faim","fain","feint","fins","traget",
        "tragets","trage","trages","trager","tragey","stoc","stok","stay","réception",
        "réceptions","sortie","sorties","livraison","livraisons","","bons","avis","transfert",
        "transferts","transférer","inventaire","inventaires","historique","historiques","intendance",
        "intendances","intendant","ménage","ménages","signaler","signalement","panne","pannes",
        "travaux","carnet","dépannage","dépannages","dépanner","",
        "résume","résumer","récapitulatif","récap","point","bilan"
    ).distinct()

    private val MOTS_EN = listOf("softy","softie","softee","sofy","sofi","wake","wakes","waking","","","hello","","","",
        "well","","","","","sleep","night","","goodbye","stop","listening","quiet","silent",
        "mode","","later","soon","that","","","confirm","confirms","tell","","","can","you",
        "","","","did","have","","home","menu","main","screen","page","back","return",
        "previous","time","stock","expenses","expense","notes","note","memo","memos","receipt","receipts",
        "trip","trips","mileage","send","export","quote","order","orders","maintenance","messages",
        "message","personal","","settings","setting","preferences","diagnostics","security","company",
        "report","reports","open","show","start","starts","starting","begin","begins","beginning","the",
        "","","","","for","","with","please","end","ends","ending","finish","finishes",
        "finishing","arrived","arrive","close","closes","done","over","day","workday","work","shift",
        "job","break","lunch","lunchbreak","meal","resume","resumes","drive","driving","route","",
        "vehicle","travel","then","also","and","yes","","","sure","","course","","okay",
        "affirmative","exactly","absolutely","","nope","negative","not","now","need","task","never",
        "mind","forget","","task","mission","comment").distinct()
    private val MOTS_ES = listOf("softy",
        "sofy","sofi","softi","despierta","despiertate","hola","buenas","","","pues","entonces","",
        "","duerme","duermete","silencio","modo","espera","adios","chau","hasta","luego","para",
        "ahora","","tarde","pronto","","","confirma","confirmas","confirmame","dime","",
        "puedes","sabes","","puede","inicio","menu","principal","pantalla","pagina","volver","atras",
        "anterior","regresar","tiempo","stock","gastos","gasto","notas","nota","memo","memos","ticket",
        "tickets","trayecto","trayectos","viaje","viajes","kilometraje","enviar","exportar","cotizacion",
        "pedido","pedidos","mantenimiento","mensajes","mensaje","personal","","","ajustes","ajuste",
        "configuracion","diagnostico","seguridad","empresa","informe","informes","abre","abrir","muestra",
        "mostrar","inicia","iniciar","empieza","empezar","comienza","comenzar","arranca","arrancar","",
        "","","","","","","del","","","favor","","final","termina","terminar",
        "acaba","acabar","llegada","llega","llego","cierra","cerrar","jornada","","trabajo","turno",
        "servicio","pausa","descanso","comida","","comer","reanuda","reanudar","coche","vehiculo",
        "ruta","desplazamiento","luego","tambien","claro","vale","","okay","afirmativo","exacto",
        "supuesto","","negativo","hace","falta","tarea","dejalo","olvidalo","tarea","mision",
        "comentario").distinct()
    private val MOTS_DE = listOf("softy",
        "sofy","sofi","wach","","hallo","","","also","","","","schlaf","schlafen",
        "stille","ruhe","modus","warte","tschuss","wiedersehen","spater","","bald","","",
        "bestatige","bestatigen","","","","kannst","","weisst","","start","menu",
        "hauptmenu","bildschirm","seite","zuruck","vorherige","zeit","lager","ausgaben","ausgabe",
        "notizen","notiz","memo","memos","beleg","belege","fahrt","fahrten","kilometer","senden",
        "exportieren","angebot","auftrag","auftrage","wartung","nachrichten","nachricht","personlich",
        "mein","meine","einstellungen","einstellung","diagnose","sicherheit","firma","bericht","berichte",
        "offne","offnen","zeige","zeigen","starte","starten","beginn","beginne","beginnen","","",
        "","","eine","","","","bitte","ende","beende","beenden","fertig","angekommen",
        "ankunft","schliesse","schliessen","arbeitstag","tag","arbeit","schicht","dienst","pause",
        "mittagspause","mittag","essen","weiter","fortsetzen","auto","","strecke","","dann",
        "auch","klar","genau","","okay","bestatigt","sicher","naturlich","nein","negativ","notig",
        "aufgabe","vergiss","","lass","aufgabe","auftrag","kommentar").distinct()

    fun jsonVeille(): String {
        val list = MOTS_VEILLE + "[unk]"
        return list.joinToString(",", "[", "]") { "\"$it\"" }
    }

    /** Vocabulaire de la langue demandée ; français par défaut. */
    private fun liste(langue: String): List<String> = when (langue) {
        "en" -> MOTS_EN
        "es" -> MOTS_ES
        "de" -> MOTS_DE
        else -> MOTS_FR
    }

    fun json(langue: String = ""): String {
        val list = liste(langue) + "[unk]"
        return list.joinToString(",", "[", "]") { "\"$it\"" }
    }

    private fun sansAccent(t: String): String = Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")

    /** vrai si TOUS les mots de la phrase (après normalisation + accents) sont dans le vocabulaire. */
    fun couvre(phrase: String, langue: String = ""): Boolean {
        val ok = liste(langue).map { sansAccent(it) }.toSet()
        val n = CommandesVocales.normaliser(phrase).split(' ').filter { it.isNotEmpty() }
        return n.all { it in ok }
    }
}
