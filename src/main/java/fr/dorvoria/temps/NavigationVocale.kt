/*
 * Turns one spoken utterance into a navigation order: wake, go back to sleep, open a menu
 * identified by id, or report an unknown command. `analyser` picks a per-language `Vocab` and
 * looks for the wake word. It then checks sleep phrases, then wake-only phrases, then each menu
 * pattern in list order, and finally the navigation-intent words. The first test that succeeds
 * decides the `Resultat`. Callers use `menuParId`, `phraseOuverture` and `phraseIndisponible` to
 * turn the returned id into spoken French or localized sentences, and `FENETRE_REVEIL_MS` gives
 * the listening window. All state is immutable lists and regexes, so nothing is shared between
 * calls.
 */
package fr.dorvoria.temps

/**
 * Navigation à la voix : ne produit pas de texte, mais des ORDRES pour
 * naviguer dans l'application.
 *
 * Contrat :
 *  - "Kapy <commande>" → ouvre le menu par sa voix ("Kapy Temps", "Kapy
 *    stock réception"…). Le mot d'éveil Softy et ses variantes sont aussi
 *    reconnus.
 *  - "Kapy" tout seul → réveillé, il attend une commande.
 *  - "Kapy bonne nuit", "Kapy dodo", "Kapy fin de session", "Kapy stop écoute" → retour au sommeil.
 *  - Une commande inconnue avec une intention de navigation est signalée
 *    comme inconnue.
 */
object NavigationVocale {

    /**
     * `id` is the same across the four language lists (for example "diag:intrusion"), so a `cible`
     * means one screen whatever the language. `re` is searched in the text after the wake word.
     * `dit` is the sentence spoken on opening; when it is null, `phraseOuverture` builds "J’ouvre
     * le menu <nom>." instead.
     */
    class Menu(val id: String, val nom: String, val re: Regex, val dit: String?)

    // Menus diagnostics, placés en tête : ils priment sur les menus généraux.
    private val MENUS_DIAG = listOf(
        Menu("diag:intrusion", "Diagnostics sécuritaire", Regex("\\b(securitaires?|intrusions?|alarmes?)\\b"), "Diagnostics sécuritaire ouvert."),
        Menu("diag:electrique", "Diagnostics électrique", Regex("\\b(diagnostics?\\b.*\\belectriques?|electriques?\\b.*\\bdiagnostics?|controles? electriques?)\\b"), "Diagnostics électrique ouvert."),
        Menu("diag:securite_entreprise", "Diagnostics sécurité de l’entreprise", Regex("\\bdiagnostics?\\b.*\\bsecurite\\b.*\\bentreprises?\\b"), "Diagnostics sécurité de l’entreprise ouvert."),
        Menu("diag:hse", "Diagnostics HSE", Regex("\\b(hse|hygiene et protection)\\b"), "Diagnostics HSE ouvert."),
        Menu("diag:maintenance", "Diagnostics maintenance", Regex("\\bdiagnostics?\\b.*\\b(maintenance|gmao)\\b"), "Diagnostics maintenance ouvert."),
        Menu("diag:immobilier", "Diagnostics immobilier", Regex("\\b(immobiliers?|immo)\\b"), "Diagnostics immobilier ouvert."),
        Menu("diag:rh_competences", "Diagnostics RH bilan de compétences", Regex("\\b(bilans? de competences?|competences?)\\b"), "Diagnostics RH bilan de compétences ouvert."),
        Menu("diag:infirmier", "Diagnostics infirmier", Regex("\\b(infirmiers?|nanda)\\b"), "Diagnostics infirmier ouvert."),
        Menu("diag:duerp", "Diagnostics DUERP", Regex("\\b(duerp|document unique)\\b"), "Diagnostics DUERP ouvert.")
    )

    // Menus diagnostics en anglais, espagnol et allemand — mêmes entrées.
    private val MENUS_DIAG_EN = listOf(
        Menu("diag:intrusion", "Security diagnostics", Regex("\\b((?<!company )security(?!.*\\bcompany\\b)|intrusions?|alarms?)\\b"), "Security diagnostics opened."),
        Menu("diag:electrique", "Electrical diagnostics", Regex("\\b(diagnostics?\\b.*\\belectrical|electrical\\b.*\\bdiagnostics?|electrical (check|inspection)s?)\\b"), "Electrical diagnostics opened."),
        Menu("diag:securite_entreprise", "Company security diagnostics", Regex("\\bcompany\\b.*\\bsecurity\\b|\\bsecurity\\b.*\\bcompany\\b"), "Company security diagnostics opened."),
        Menu("diag:hse", "HSE diagnostics", Regex("\\b(hse|health and safety)\\b"), "HSE diagnostics opened."),
        Menu("diag:maintenance", "Maintenance diagnostics", Regex("\\bdiagnostics?\\b.*\\bmaintenance\\b|\\bcmms\\b"), "Maintenance diagnostics opened."),
        Menu("diag:immobilier", "Property diagnostics", Regex("\\b(property|real estate)\\b"), "Property diagnostics opened."),
        Menu("diag:rh_competences", "HR skills assessment diagnostics", Regex("\\b(skills? assessment|competenc(y|ies))\\b"), "HR skills assessment diagnostics opened."),
        Menu("diag:infirmier", "Nursing diagnostics", Regex("\\b(nursing|nanda)\\b"), "Nursing diagnostics opened."),
        Menu("diag:duerp", "Risk assessment diagnostics", Regex("\\b(duerp|risk assessment)\\b"), "Risk assessment diagnostics opened.")
    )

    /**
     * Uses the same ids and order as the French diagnostics list, with Spanish words written
     * without accents, so the text is only matched in that unaccented form.
     */
    private val MENUS_DIAG_ES = listOf(
        Menu("diag:intrusion", "Diagnosticos de seguridad", Regex("\\b((?<!higiene y )seguridad(?!.*\\bempresa\\b)|intrusiones?|alarmas?)\\b"), "Diagnosticos de seguridad abierto."),
        Menu("diag:electrique", "Diagnosticos electricos", Regex("\\bdiagnosticos?\\b.*\\belectricos?|electricos?\\b.*\\bdiagnosticos?|revision electrica"), "Diagnosticos electricos abierto."),
        Menu("diag:securite_entreprise", "Diagnosticos de seguridad de la empresa", Regex("\\bempresa\\b.*\\bseguridad\\b|\\bseguridad\\b.*\\bempresa\\b"), "Diagnosticos de seguridad de la empresa abierto."),
        Menu("diag:hse", "Diagnosticos HSE", Regex("\\b(hse|higiene y seguridad)\\b"), "Diagnosticos HSE abierto."),
        Menu("diag:maintenance", "Diagnosticos de mantenimiento", Regex("\\bdiagnosticos?\\b.*\\bmantenimiento\\b|\\bgmao\\b"), "Diagnosticos de mantenimiento abierto."),
        Menu("diag:immobilier", "Diagnosticos inmobiliarios", Regex("\\binmobiliari[oa]s?\\b"), "Diagnosticos inmobiliarios abierto."),
        Menu("diag:rh_competences", "Diagnosticos RH evaluacion de competencias", Regex("\\b(evaluacion de competencias|competencias?)\\b"), "Diagnosticos RH evaluacion de competencias abierto."),
        Menu("diag:infirmier", "Diagnosticos de enfermeria", Regex("\\b(enfermeria|nanda)\\b"), "Diagnosticos de enfermeria abierto."),
        Menu("diag:duerp", "Diagnosticos evaluacion de riesgos", Regex("\\b(duerp|evaluacion de riesgos)\\b"), "Diagnosticos evaluacion de riesgos abierto.")
    )

    /**
     * German words are written without umlauts ("geoffnet", "prufung"), so a pattern only matches
     * text that is already in that form.
     */
    private val MENUS_DIAG_DE = listOf(
        Menu("diag:intrusion", "Sicherheitsdiagnose", Regex("\\b(sicherheit(?!.*\\bunternehmen\\b)|einbruch|alarm(e|anlage)?)\\b"), "Sicherheitsdiagnose geoffnet."),
        Menu("diag:electrique", "Elektrodiagnose", Regex("\\belektro(diagnose)?\\b|elektrische (prufung|kontrolle)"), "Elektrodiagnose geoffnet."),
        Menu("diag:securite_entreprise", "Diagnose Unternehmenssicherheit", Regex("\\bunternehmenssicherheit\\b|\\bsicherheit\\b.*\\bunternehmen\\b"), "Diagnose Unternehmenssicherheit geoffnet."),
        Menu("diag:hse", "HSE-Diagnose", Regex("\\b(hse|arbeitsschutz)\\b"), "HSE-Diagnose geoffnet."),
        Menu("diag:maintenance", "Wartungsdiagnose", Regex("\\bwartungsdiagnose\\b|\\bdiagnose\\b.*\\bwartung\\b"), "Wartungsdiagnose geoffnet."),
        Menu("diag:immobilier", "Immobiliendiagnose", Regex("\\bimmobilien\\b"), "Immobiliendiagnose geoffnet."),
        Menu("diag:rh_competences", "Personaldiagnose Kompetenzbilanz", Regex("\\b(kompetenzbilanz|kompetenzen)\\b"), "Personaldiagnose Kompetenzbilanz geoffnet."),
        Menu("diag:infirmier", "Pflegediagnose", Regex("\\b(pflegediagnose|nanda)\\b"), "Pflegediagnose geoffnet."),
        Menu("diag:duerp", "Gefahrdungsbeurteilung", Regex("\\b(duerp|gefahrdungsbeurteilung)\\b"), "Gefahrdungsbeurteilung geoffnet.")
    )

    /**
     * `analyser` returns the first entry whose pattern matches, so order decides conflicts.
     * Diagnostics come first, then the generic "diagnostics" entry, then two-word entries such as
     * `stock:sortie` before the single word "stock". For example, "sortie de stock" matches the
     * second branch of `stock:sortie` and never reaches `stock`, and "commandes" alone falls
     * through to `devis` because `stock:commandes` needs "stock" too.
     */
    private val MENUS_FR = MENUS_DIAG + listOf(
        Menu("diagnostics", "Diagnostics", Regex("\\bdiagnostics?\\b"), null),
        Menu("stock:reception", "Stock, réception", Regex("\\breceptions?\\b"), "Stock, réception ouvert."),
        Menu("stock:sortie", "Stock, sortie", Regex("\\bstocks?\\b.*\\bsorties?\\b|\\bsorties?\\b.*\\bstocks?\\b"), "Stock, sortie ouvert."),
        Menu("stock:bon", "Stock, livraison", Regex("\\b(livraisons?|bons? de livraison)\\b"), "Stock, livraison ouvert."),
        Menu("stock:avis", "Stock, avis", Regex("\\bstocks?\\b.*\\bavis\\b|\\bavis\\b.*\\bstocks?\\b"), "Stock, avis ouvert."),
        Menu("stock:commandes", "Stock, commandes", Regex("\\bstocks?\\b.*\\bcommandes?\\b|\\bcommandes?\\b.*\\bstocks?\\b"), "Stock, commandes ouvert."),
        Menu("stock:transfert", "Stock, transfert", Regex("\\b(transferts?|transferer)\\b"), "Stock, transfert ouvert."),
        Menu("stock:inventaire", "Stock, inventaire", Regex("\\binventaires?\\b"), "Stock, inventaire ouvert."),
        Menu("stock:historique", "Stock, historique", Regex("\\bstocks?\\b.*\\bhistoriques?\\b|\\bhistoriques?\\b.*\\bstocks?\\b"), "Stock, historique ouvert."),
        Menu("intendance:jour", "Intendance, mes ménages", Regex("\\bmenages?\\b"), "Intendance, mes ménages ouvert."),
        Menu("intendance:signaler", "Intendance, signaler une panne", Regex("\\b(signaler|signalement|panne|pannes)\\b"), "Intendance, signaler une panne ouvert."),
        Menu("intendance:travaux", "Intendance, travaux", Regex("\\bintendances?\\b.*\\btravaux\\b|\\btravaux\\b.*\\bintendances?\\b"), "Intendance, travaux ouvert."),
        Menu("intendance:carnet", "Intendance, carnet d’adresses", Regex("\\bcarnet\\b"), "Intendance, carnet d’adresses ouvert."),
        Menu("frais:tickets", "Frais, tickets", Regex("\\btickets?\\b"), null),
        Menu("frais:trajets", "Frais, trajets", Regex("\\bfrais\\b.*\\b(trajets?|kilometriques?)\\b|\\b(trajets?|kilometriques?)\\b.*\\bfrais\\b"), null),
        Menu("frais:export", "Frais, envoi", Regex("\\bfrais\\b.*\\b(envoi|envoyer|export)\\b|\\b(envoi|envoyer)\\b.*\\bfrais\\b"), null),
        Menu("frais", "Frais", Regex("\\b(frais|ndf)\\b"), null),
        Menu("stock", "Stock", Regex("\\b(stocks?|stoc|stok|stay)\\b"), null),
        Menu("temps", "Temps", Regex("\\btemps\\b"), null),
        Menu("devis", "Devis", Regex("\\b(devis|commandes?)\\b"), null),
        Menu("depannage", "Dépannage", Regex("\\b(depannages?|depanner)\\b"), null),
        Menu("maintenance", "Maintenance", Regex("\\b(maintenance|gmao)\\b"), null),
        Menu("intendance", "Intendance", Regex("\\b(intendances?|intendant)\\b"), "Intendance ouvert."),
        Menu("messages", "Messages", Regex("\\b(messages?|messagerie)\\b"), null),
        Menu("perso", "Espace perso", Regex("\\b(espace perso\\w*|perso|mon espace)\\b"), null),
        Menu("memos", "Notes", Regex("\\b(notes?|memos?)\\b"), null),
        Menu("reglages", "Réglages", Regex("\\b(reglages?|parametres?)\\b"), null),
        Menu("accueil", "Accueil", Regex("\\b(accueil(?:le)?|a cueil|peu vie|menu principal|ecran principal)\\b"), "Retour à l’accueil."),
        Menu("retour", "Retour", Regex("\\b(retour|retourne|retourner|reviens|revenir|en arriere|precedent|precedente)\\b"), "Retour.")
    )

    /**
     * The ids match the French list, so an English `cible` names the same menu id that `menuParId`
     * looks up in any language.
     */
    private val MENUS_EN = MENUS_DIAG_EN + listOf(
        Menu("diagnostics", "Diagnostics", Regex("\\bdiagnostics?\\b"), null),
        Menu("frais:tickets", "Expenses, receipts", Regex("\\breceipts?\\b"), null),
        Menu("frais:trajets", "Expenses, trips", Regex("\\bexpenses?\\b.*\\b(trips?|mileage)\\b|\\b(trips?|mileage)\\b.*\\bexpenses?\\b"), null),
        Menu("frais:export", "Expenses, send", Regex("\\bexpenses?\\b.*\\b(send|export)\\b|\\b(send|export)\\b.*\\bexpenses?\\b"), null),
        Menu("frais", "Expenses", Regex("\\bexpenses?\\b"), null),
        Menu("stock", "Stock", Regex("\\bstocks?\\b"), null),
        Menu("temps", "Time", Regex("\\btime\\b"), null),
        Menu("devis", "Quotes", Regex("\\b(quotes?|orders?)\\b"), null),
        Menu("maintenance", "Maintenance", Regex("\\bmaintenance\\b"), null),
        Menu("messages", "Messages", Regex("\\bmessages?\\b"), null),
        Menu("perso", "Personal space", Regex("\\b(personal( space)?|my space)\\b"), null),
        Menu("memos", "Notes", Regex("\\b(notes?|memos?)\\b"), null),
        Menu("reglages", "Settings", Regex("\\b(settings?|preferences?)\\b"), null),
        Menu("accueil", "Home", Regex("\\b(home|main menu|main screen)\\b"), "Back to home."),
        Menu("retour", "Back", Regex("\\b(back|return|previous)\\b"), "Back.")
    )

    /**
     * Same ids as the French list. Words are written without accents, such as "diagnosticos" and
     * "configuracion".
     */
    private val MENUS_ES = MENUS_DIAG_ES + listOf(
        Menu("diagnostics", "Diagnósticos", Regex("\\bdiagnosticos?\\b"), null),
        Menu("frais:tickets", "Gastos, tickets", Regex("\\btickets?\\b"), null),
        Menu("frais:trajets", "Gastos, trayectos", Regex("\\bgastos?\\b.*\\b(trayectos?|kilometraje)\\b|\\b(trayectos?|kilometraje)\\b.*\\bgastos?\\b"), null),
        Menu("frais:export", "Gastos, enviar", Regex("\\bgastos?\\b.*\\b(enviar|exportar)\\b|\\b(enviar|exportar)\\b.*\\bgastos?\\b"), null),
        Menu("frais", "Gastos", Regex("\\bgastos?\\b"), null),
        Menu("stock", "Stock", Regex("\\bstocks?\\b"), null),
        Menu("temps", "Tiempo", Regex("\\btiempo\\b"), null),
        Menu("devis", "Cotizaciones", Regex("\\b(cotizaciones?|pedidos?)\\b"), null),
        Menu("maintenance", "Mantenimiento", Regex("\\bmantenimiento\\b"), null),
        Menu("messages", "Mensajes", Regex("\\bmensajes?\\b"), null),
        Menu("perso", "Espacio personal", Regex("\\b(espacio personal|mi espacio)\\b"), null),
        Menu("memos", "Notas", Regex("\\b(notas?|memos?)\\b"), null),
        Menu("reglages", "Ajustes", Regex("\\b(ajustes?|configuracion)\\b"), null),
        Menu("accueil", "Inicio", Regex("\\b(inicio|menu principal|pantalla principal)\\b"), "Volver al inicio."),
        Menu("retour", "Volver", Regex("\\b(volver|atras|anterior|regresar)\\b"), "Volver.")
    )

    /**
     * Same ids as the French list. Umlauts are written as plain vowels, such as "zuruck" and
     * "personlich".
     */
    private val MENUS_DE = MENUS_DIAG_DE + listOf(
        Menu("diagnostics", "Diagnose", Regex("\\bdiagnose\\b"), null),
        Menu("frais:tickets", "Ausgaben, Belege", Regex("\\bbelege?\\b"), null),
        Menu("frais:trajets", "Ausgaben, Fahrten", Regex("\\bausgaben\\b.*\\b(fahrten|kilometer)\\b|\\b(fahrten|kilometer)\\b.*\\bausgaben\\b"), null),
        Menu("frais:export", "Ausgaben, senden", Regex("\\bausgaben\\b.*\\b(senden|exportieren)\\b|\\b(senden|exportieren)\\b.*\\bausgaben\\b"), null),
        Menu("frais", "Ausgaben", Regex("\\bausgaben\\b"), null),
        Menu("stock", "Lager", Regex("\\blager\\b"), null),
        Menu("temps", "Zeit", Regex("\\bzeit\\b"), null),
        Menu("devis", "Angebote", Regex("\\b(angebote?|auftrage?)\\b"), null),
        Menu("maintenance", "Wartung", Regex("\\bwartung\\b"), null),
        Menu("messages", "Nachrichten", Regex("\\bnachrichten?\\b"), null),
        Menu("perso", "Persönlicher Bereich", Regex("\\b(personlich(er)?( bereich)?|mein bereich)\\b"), null),
        Menu("memos", "Notizen", Regex("\\b(notizen?|memos?)\\b"), null),
        Menu("reglages", "Einstellungen", Regex("\\beinstellung(en)?\\b"), null),
        Menu("accueil", "Start", Regex("\\b(start|hauptmenu|startbildschirm)\\b"), "Zuruck zum Start."),
        Menu("retour", "Zuruck", Regex("\\b(zuruck|vorherige)\\b"), "Zuruck.")
    )

    // Liste des menus français.
    val MENUS get() = MENUS_FR

    // Mot d'éveil "Kapy" / "Softy" et les variantes que la reconnaissance
    // vocale produit pour ces mots.
    private val APPEL = Regex("\\b(kapy|kapi|kapie|capi|cappy|capie|cap y|kap y|katy|kathy|cathy|katie|kati|softy|softi|softie|softey|sofi|sofy|soft y|soft i|softee|softty|softaille|softailles|softail|softay|softaye|softai|soft aille|soft ail|sophie|sofie)\\b")

    // Mot d'éveil répété en tête de phrase ("Kapy, Kapy temps"), avec la
    // ponctuation qui suit.
    private val APPEL_DEBUT = Regex("^(?:" + APPEL.pattern.removePrefix("\\b(").removeSuffix(")\\b") + ")\\b[ ,.;]*")

    // Mots qui, après le mot d'éveil, réveillent Kapy sans ouvrir de menu.
    private val REVEIL_FR = Regex("\\b(reveil|reveille|reveiller|reveilles|debout|leve toi|leve|amene toi|pointe toi|es tu la|t es la|tu es la|tu es reveille|tu m entends|coucou|salut|bonjour|bonsoir|allo|hey|he|ho|hola)\\b")
    /**
     * Like the French list, this is searched anywhere in the remainder, so a greeting anywhere
     * after the wake word gives a wake-only result even when a menu name follows.
     */
    private val REVEIL_EN = Regex("\\b(wake|wake up|wakes up|waking up|are you there|can you hear me|hi|hello|hey|yo)\\b")
    private val REVEIL_ES = Regex("\\b(despierta|despiertate|estas ahi|me escuchas|hola|buenas|oye)\\b")
    private val REVEIL_DE = Regex("\\b(wach auf|wachen|bist du da|horst du mich|hallo|hey)\\b")

    // Ce qui reste après le mot d'éveil et ne compte pas comme une commande.
    private val VIDE_APRES_APPEL_FR = Regex("^(?:s il te plait|stp|dis donc|alors|euh|heu)*$")
    /**
     * The group repeats with no separator, so this matches an empty remainder (the wake word said
     * alone) or a single one of these words such as "please".
     */
    private val VIDE_APRES_APPEL_EN = Regex("^(?:please|so|well|um|uh)*$")
    private val VIDE_APRES_APPEL_ES = Regex("^(?:por favor|pues|entonces|eh)*$")
    private val VIDE_APRES_APPEL_DE = Regex("^(?:bitte|also|ah|aeh)*$")

    /**
     * Searched anywhere in the remainder, and checked before wake words and menus. So "kapy ouvre
     * temps puis bonne nuit" ends in sleep and opens nothing.
     */
    private val SOMMEIL_FR = Regex("\\b(au lit|bonne nuit|dodo|dors|dort|dormir|fin de discussion|fin de conversation|fin de session|tais toi|silence complet|arrete de m ecouter|arretes de m ecouter|stop ecoute|stoppe l ecoute|mets toi en veille|mets toi en pause|va te coucher|c est fini|c est termine|on arrete la|a plus tard|a bientot|bye bye|byebye|au revoir|coupe le micro|couper le micro|coupe micro|couper micro|coupez le micro|coupe ton micro|coupe le microphone|couper le microphone)\\b")
    /**
     * These words trigger sleep only when they are the whole remainder. "kapy ferme" sleeps, but
     * "kapy ferme le stock" goes on to the menu checks. It is applied only when the language falls
     * back to French.
     */
    private val SOMMEIL_SEUL_FR = Regex("^(?:ferme|fermer|fermes|fermez|ferme toi|fermes toi|eteins|eteins toi|eteindre|eteignez|eteignez vous|extinction)\\s*$")
    /**
     * English sleep phrases, searched anywhere in the remainder. They only count when a wake word
     * was actually heard.
     */
    private val SOMMEIL_EN = Regex("\\b(go to sleep|good night|stop listening|be quiet|silent mode|that s it|we re done|see you later|see you soon|bye bye|bye|goodbye|mute the microphone|mute microphone|mute the mic|mute mic|mute my mic)\\b")
    private val SOMMEIL_ES = Regex("\\b(duerme|duermete|buenas noches|silencio|deja de escuchar|modo silencio|eso es todo|hasta luego|hasta pronto|chau|adios|corta el micro|cortar el micro|corta micro|cortar micro|corta el microfono|cortar el microfono)\\b")
    private val SOMMEIL_DE = Regex("\\b(schlaf|schlafen gehen|gute nacht|hor auf zu horen|stille|ruhemodus|das war s|bis spater|bis bald|tschuss|auf wiedersehen|mikrofon aus|mikrofon stumm|mikro aus)\\b")
    // Filler FR : mots de liaison/verbes directifs retirés du texte qui
    // entoure le nom de menu ("va à l'accueil" → "accueil").
    private val FILLER_FR = Regex("\\b(ouvre|ouvrir|ouvres|va|vas|aller|allez|affiche|afficher|montre|montrer|lance|lancer|le|la|les|l|au|aux|a|sur|mon|ma|mes|menu|ecran|page|module|vers|retour|retourne|retourner|reviens|revenir|en arriere|precedent|precedente|s il te plait|stp)\\b")
    /**
     * Applied only to the text left after the matched menu name is cut out. Thanks to word
     * boundaries, "a" or "the" are removed as whole words and never inside longer words.
     */
    private val FILLER_EN = Regex("\\b(open|show|go to|start|the|a|an|at|on|for|my|menu|screen|page|module|back|return|previous|please)\\b")
    private val FILLER_ES = Regex("\\b(abre|abrir|muestra|mostrar|ve a|inicia|el|la|las|los|un|una|de|del|mi|mis|menu|pantalla|pagina|volver|atras|anterior|por favor)\\b")
    private val FILLER_DE = Regex("\\b(offne|offnen|zeige|zeigen|gehe zu|starte|der|die|das|ein|eine|fur|mein|meine|menu|bildschirm|seite|modul|zuruck|vorherige|bitte)\\b")

    /**
     * Consulted only when no menu matched and the wake word is required. A match turns the result
     * into "unknown". For example, "kapy ouvre planning" gives `inconnu` = true through "ouvre",
     * while "kapy quelle heure" returns no flag at all.
     */
    private val INTENTION_FR = Regex("\\b(menu|ecran|page|module|affiche\\w*|montre\\w*|va|vas|aller|ouvre|ouvrir)\\b")
    private val INTENTION_EN = Regex("\\b(menu|screen|page|module|show|open|go to|start)\\b")
    private val INTENTION_ES = Regex("\\b(menu|pantalla|pagina|modulo|muestra|abre|ve a|inicia)\\b")
    private val INTENTION_DE = Regex("\\b(menu|bildschirm|seite|modul|zeige|offne|gehe zu|starte)\\b")

    /**
     * The three sentences Kapy speaks in one language: on waking, on an unrecognised menu, and on
     * going to sleep.
     */
    private class Phrases(
        val reveil: String,
        val inconnu: String,
        val sommeil: String
    )

    /**
     * Groups everything `analyser` needs for one language so that a single `vocab(langue)` call
     * selects it. `SOMMEIL_SEUL_FR` is not part of it and is applied separately.
     */
    private class Vocab(
        val menus: List<Menu>,
        val reveil: Regex,
        val vide: Regex,
        val sommeil: Regex,
        val filler: Regex,
        val intention: Regex,
        val phrases: Phrases
    )

    /**
     * French sentences. The English, Spanish and German sets below follow the same order: wake,
     * unknown, sleep.
     */
    private val PH_FR = Phrases(
        "Kapy est réveillé. Quel menu ouvrir ?",
        "Je n’ai pas compris le menu. Dites par exemple : Kapy Temps.",
        "D’accord, je me mets en veille. Dites Kapy pour me rappeler."
    )
    private val PH_EN = Phrases(
        "Kapy is awake. Which menu?",
        "I didn't understand the menu. Try saying: Kapy Time.",
        "Okay, going to sleep. Say Kapy to call me back."
    )
    private val PH_ES = Phrases(
        "Kapy esta despierto. ¿Que menu abro?",
        "No entendi el menu. Di por ejemplo: Kapy Tiempo.",
        "Vale, me pongo en reposo. Di Kapy para llamarme."
    )
    private val PH_DE = Phrases(
        "Kapy ist wach. Welches Menu?",
        "Ich habe das Menu nicht verstanden. Sag zum Beispiel: Kapy Zeit.",
        "Okay, ich gehe in den Ruhemodus. Sag Kapy, um mich zu rufen."
    )

    /**
     * One bundle per supported language, each pairing that language's menu list with its wake,
     * filler, sleep, filler-removal and intent patterns.
     */
    private val FR = Vocab(MENUS_FR, REVEIL_FR, VIDE_APRES_APPEL_FR, SOMMEIL_FR, FILLER_FR, INTENTION_FR, PH_FR)
    private val EN = Vocab(MENUS_EN, REVEIL_EN, VIDE_APRES_APPEL_EN, SOMMEIL_EN, FILLER_EN, INTENTION_EN, PH_EN)
    private val ES = Vocab(MENUS_ES, REVEIL_ES, VIDE_APRES_APPEL_ES, SOMMEIL_ES, FILLER_ES, INTENTION_ES, PH_ES)
    private val DE = Vocab(MENUS_DE, REVEIL_DE, VIDE_APRES_APPEL_DE, SOMMEIL_DE, FILLER_DE, INTENTION_DE, PH_DE)

    /**
     * Any code other than "en", "es" or "de" falls back to French, including an empty or
     * unexpected code.
     */
    private fun vocab(langue: String): Vocab = when (langue) {
        "en" -> EN
        "es" -> ES
        "de" -> DE
        else -> FR
    }

    // Phrases dites par Kapy (vocale)
    val PHRASE_REVEIL get() = PH_FR.reveil
    /**
     * These three properties always return the French sentences. The `phrase…(langue)` functions
     * below return the localized ones.
     */
    val PHRASE_INCONNU get() = PH_FR.inconnu
    val PHRASE_SOMMEIL get() = PH_FR.sommeil

    /**
     * Each of these functions reads one field of the `Phrases` chosen by `vocab`, so an
     * unsupported code yields the French sentence.
     */
    fun phraseReveil(langue: String) = vocab(langue).phrases.reveil
    fun phraseInconnue(langue: String) = vocab(langue).phrases.inconnu
    fun phraseSommeil(langue: String) = vocab(langue).phrases.sommeil

    // Fenêtre d'écoute après le réveil (ms).
    const val FENETRE_REVEIL_MS = 20_000L

    /**
     * Returns the first menu with that id in the chosen language's list, or null when the id is
     * absent there.
     */
    fun menuParId(id: String, langue: String = "fr"): Menu? = vocab(langue).menus.firstOrNull { it.id == id }

    /**
     * Uses the menu's own `dit` sentence when it has one, and otherwise builds a French sentence
     * from `nom`, whatever `langue` is.
     */
    fun phraseOuverture(id: String, langue: String = "fr"): String {
        // An unknown id gives an empty string rather than a sentence.
        val m = menuParId(id, langue) ?: return ""
        // For example, `"temps"` in French has `dit` = null and gives "J’ouvre le menu Temps.",
        // while `"accueil"` gives "Retour à l’accueil.".
        return m.dit ?: "J’ouvre le menu ${m.nom}."
    }

    /**
     * The sentence is always French, and only the menu name is looked up in `langue`.
     */
    fun phraseIndisponible(id: String, langue: String = "fr"): String {
        // When the id is not found, `nom` is empty.
        val nom = menuParId(id, langue)?.nom ?: ""
        // With an empty name, the template has two spaces after "menu". This replacement collapses
        // them, so an unknown id gives "Le menu n’est pas disponible.".
        return "Le menu $nom n’est pas disponible.".replace("menu  ", "menu ")
    }

    /**
     * `appel` is true once the utterance is treated as addressed to Kapy, including when
     * `sansAppel` lets text through without a wake word. `cible` is a menu id or null. `reste`
     * carries leftover text as described in `analyser`. `sommeil` is set only on the sleep path.
     */
    data class Resultat(
        val appel: Boolean,
        val reveil: Boolean,
        val cible: String?,
        val inconnu: Boolean,
        val reste: String,
        val sommeil: Boolean = false
    )

    /**
     * @param texte  ce que l'utilisateur vient de prononcer
     * @param sansAppel true si on est réveillé et que l'app n'exige plus le
     *        mot d'éveil avant chaque commande
     * @param langue code de langue ("fr", "en", "es", "de")
     */
    fun analyser(texte: String?, sansAppel: Boolean = false, langue: String = "fr"): Resultat {
        /**
         * The language is resolved once, and every later test in this call uses the same bundle.
         */
        val vocab = vocab(langue)
        /**
         * Every pattern in this object is lowercase, has no accents, and writes apostrophes as
         * spaces ("c est fini"), so `t` can only match when it is in that form.
         */
        val t = CommandesVocales.normaliser(texte)
        /**
         * Finds the first wake word anywhere in the text. Anything said before it is dropped from
         * `rest`.
         */
        val am = APPEL.find(t)
        /**
         * With no wake word and the wake word still required, nothing is analysed and every flag
         * is false.
         */
        if (am == null && !sansAppel) return Resultat(false, false, null, false, "")

        // Ce qui suit le mot d'éveil, sans la ponctuation de tête.
        var rest = if (am != null) {
            // For example, `t` = "kapy, kapy temps" gives `am` over "kapy", and this line yields
            // "kapy temps" once the leading comma and space are stripped.
            t.substring(am.range.last + 1).replace(Regex("^[ ,.;]+"), "")
        } else {
            // Without a wake word, which is only reachable when `sansAppel` is true, the whole
            // text is the command.
            t
        }
        // Mot d'éveil répété en tête ("Kapy, Kapy temps") : on le retire aussi.
        if (am != null) repeat(3) { rest = rest.replace(APPEL_DEBUT, "") }

        /**
         * Sleep needs a wake word actually heard, even when `sansAppel` is true. The French-only
         * whole-remainder words apply to any language code outside "en", "es" and "de", matching
         * the fallback in `vocab`.
         */
        val sommeil = am != null && (vocab.sommeil.containsMatchIn(rest) ||
            (langue !in setOf("en", "es", "de") && SOMMEIL_SEUL_FR.matches(rest.trim())))
        /**
         * On sleep, `reveil`, `cible` and `reste` are cleared, and only `appel` and `sommeil` are
         * true.
         */
        if (sommeil) return Resultat(true, false, null, false, "", sommeil = true)

        // "Kapy" tout seul, une salutation ou une politesse isolée → réveil
        // attentif (aucune action).
        if (am != null && (vocab.reveil.containsMatchIn(rest) || vocab.vide.matches(rest.trim())))
            /**
             * Checked before menus, so "kapy salut temps" wakes without opening Temps. An empty
             * remainder ("kapy" alone) also lands here through the `vide` pattern.
             */
            return Resultat(true, true, null, false, "")

        /**
         * The first menu in list order wins, so the order of `MENUS_*` decides between overlapping
         * patterns.
         */
        for (m in vocab.menus) {
            // `find` searches anywhere in the remainder, so the menu name may sit among other
            // words.
            val r = m.re.find(rest)
            // Only the first occurrence of the menu pattern is cut out. Any other words stay in
            // the leftover.
            if (r != null) {
                // On retire le nom de menu et les mots de liaison ; ce qui
                // reste est renvoyé précédé du mot d'éveil.
                val coupe = rest.substring(0, r.range.first) + " " +
                    rest.substring(r.range.last + 1)
                // For example, "ouvre temps projet" matches `temps`. Cutting gives "ouvre" and
                // "projet", the filler removes "ouvre", and spaces are collapsed and trimmed to
                // "projet".
                val reste = coupe
                    .replace(vocab.filler, " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                // "softy" is one of the `APPEL` words, so leftover text fed back into `analyser`
                // is treated as addressed to Kapy. An empty leftover gives an empty `reste`.
                return Resultat(
                    true, false, m.id, false,
                    if (reste.isNotEmpty()) "softy $reste" else ""
                )
            }
        }

        // Aucun menu reconnu : inconnu si une intention de navigation est
        // présente (ou, sans mot d'éveil exigé, s'il reste du texte).
        val intention = if (!sansAppel) vocab.intention.containsMatchIn(rest) else rest.isNotEmpty()
        /**
         * When a wake word was heard, the whole normalised utterance, wake word included, is
         * returned. Without one, `reste` is empty.
         */
        val resteIntention = if (am != null) t else ""
        /**
         * `appel` is true here even when no wake word was heard but `sansAppel` allowed the text
         * through. In that case any non-empty text counts as unknown.
         */
        return Resultat(true, false, null, intention, resteIntention)
    }
}
