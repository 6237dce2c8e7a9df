/*
 * Tests the PDF printing path under Robolectric in two ways. Through MainActivity, each case
 * launches it with an ACTION_VIEW intent on a file written to the cache directory, then reads back
 * the toast and the journal. Directly on ImpressionPdf, the test calls onWrite and onLayout with
 * hand-made callbacks.
 */
package fr.dorvoria.temps

import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImpressionPdfTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through onCreate and onResume, so imprimer has already run on the
     * intent when this returns.
     */
    private fun ouvrir(nom: String, octets: ByteArray) = File(app.cacheDir, nom).apply { writeBytes(octets) }.let {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(it))).setup()
    }

    // Job 17 : un PDF confié à l'application part à l'impression une fois ; un autre document, ou un
    // PDF au-delà de la limite, est refusé.
    @Test fun imprimerPdfRecu() {
        ouvrir("note.txt", "bonjour tout le monde".toByteArray())
        assertEquals("Ce document n'est pas un PDF : impression impossible.", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.lireJournal(app).contains("Document non imprimable : « note.txt »"))
        // recreate() hands a saved state to the new onCreate, which then skips imprimer, so the
        // journal must still hold exactly one print line.
        ouvrir("facture.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()).recreate()
        assertEquals(1, Store.lireJournal(app).lines().count { it.endsWith("Impression de « facture.pdf »") })
        // Only the note.txt refusal showed a toast; a printed PDF shows none.
        assertEquals(1, ShadowToast.shownToastCount())
        // The 9-byte header plus TAILLE_MAX bytes exceeds the limit, and the read loop stops after
        // TAILLE_MAX + 1 bytes.
        ouvrir("gros.pdf", "%PDF-1.4\n".toByteArray() + ByteArray(ImpressionPdf.TAILLE_MAX))
        assertEquals("Ce document dépasse 25 Mo : impression impossible.", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.lireJournal(app).lines().last().endsWith("Document trop volumineux : « gros.pdf »"))
    }

    @Test fun adaptateur() {
        val octets = "%PDF-1.7 contenu".toByteArray()
        val a = ImpressionPdf("d.pdf", octets)
        val f = File.createTempFile("impr", ".pdf")
        var pages: Array<PageRange>? = null
        // onWrite ferme le descripteur (fermer le ParcelFileDescriptor échoue sous Java 17 sans --add-opens).
        val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
        a.onWrite(arrayOf(PageRange(0, 0)), pfd, null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(p: Array<PageRange>?) { pages = p }
        })
        assertArrayEquals(octets, f.readBytes())
        // Although only page 0 was asked for, onWrite reports all pages.
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), pages)
        var etat = ""
        val rappel = object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo?, change: Boolean) { etat = "fini" }
            override fun onLayoutCancelled() { etat = "annulé" }
        }
        // The signal is cancelled before the call, so only onLayoutCancelled may fire.
        a.onLayout(null, null, CancellationSignal().apply { cancel() }, rappel, null)
        assertEquals("annulé", etat)
    }
}
