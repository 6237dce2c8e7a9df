// Stand-in for Play Core's install state: there is no Play Store on these machines.
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener { fun onStateUpdate(state: InstallState) }

class InstallState(private val statut: Int) { fun installStatus() = statut }
