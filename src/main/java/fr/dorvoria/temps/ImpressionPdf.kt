/*
 * Hands an already rendered PDF to the system print framework by copying its bytes unchanged into
 * the spooler's file descriptor. onLayout is called first and reports a document with an unknown
 * page count. onWrite then writes the whole byte array regardless of which pages were requested.
 * The companion holds a size limit and a check on the PDF header.
 */
package fr.dorvoria.temps

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

/**
 * Impression système (PrintManager) d'un PDF déjà rendu. On recopie les octets tels
 * quels dans le descripteur de fichier fourni par le spouleur : aucun rendu local à faire.
 */
class ImpressionPdf(private val nom: String, private val octets: ByteArray) : PrintDocumentAdapter() {

    override fun onLayout(
        ancien: PrintAttributes?,
        nouveau: PrintAttributes?,
        annulation: CancellationSignal?,
        rappel: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A cancelled layout is answered with onLayoutCancelled and no layout result.
        if (annulation?.isCanceled == true) { rappel.onLayoutCancelled(); return }
        // Nombre de pages inconnu : ce sont celles du PDF.
        rappel.onLayoutFinished(
            PrintDocumentInfo.Builder(nom)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build(),
            true
        )
    }

    override fun onWrite(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor,
        annulation: CancellationSignal?,
        rappel: WriteResultCallback
    ) {
        try {
            // The pages argument is not consulted: all bytes are written and ALL_PAGES is reported
            // back.
            FileOutputStream(destination.fileDescriptor).use { it.write(octets) }
            rappel.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any write error is passed to the spooler as a failure carrying its message.
            rappel.onWriteFailed(e.message)
        }
    }

    companion object {
        const val TAILLE_MAX = 25_000_000

        /**
         * True only if the data is longer than 8 bytes and starts with the five header bytes
         * %PDF-; shorter arrays return false before any index is read.
         */
        fun estPdf(o: ByteArray): Boolean =
            o.size > 8 && o[0] == '%'.code.toByte() && o[1] == 'P'.code.toByte() &&
                o[2] == 'D'.code.toByte() && o[3] == 'F'.code.toByte() && o[4] == '-'.code.toByte()
    }
}
