package fr.dorvoria.temps

/** Comparaison de numéros de version. */
object VersionApp {
    private val FORME = Regex("\\d+(\\.\\d+)*")

    fun valide(v: String): Boolean = FORME.matches(v)

    /** vrai si [publiee] est STRICTEMENT plus récente que [installee]. Toute forme non valide → faux. */
    fun plusRecente(publiee: String, installee: String): Boolean {
        if (!valide(publiee) || !valide(installee)) return false
        val a = publiee.split('.').map { it.toLong() }
        val b = installee.split('.').map { it.toLong() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = (a.getOrElse(i) { 0L }) - (b.getOrElse(i) { 0L })
            if (d != 0L) return d > 0
        }
        return false
    }
}
