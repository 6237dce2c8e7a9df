// Stand-in for Google Play services' Task: no Play services on these machines. An already
// settled result whose listeners run on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val resultat: T?, private val erreur: Exception? = null) {
    private val principal = Handler(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: OnSuccessListener<in T>): Task<T> {
        if (erreur == null) principal.post { l.onSuccess(resultat as T) }
        return this
    }

    fun addOnFailureListener(l: OnFailureListener): Task<T> {
        erreur?.let { e -> principal.post { l.onFailure(e) } }
        return this
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(r: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }
