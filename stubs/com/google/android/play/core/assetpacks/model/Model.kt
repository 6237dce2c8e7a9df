// Stand-in for Play's asset delivery constants: asset packs aren't served on these machines.
package com.google.android.play.core.assetpacks.model

object AssetPackStatus {
    const val COMPLETED = 4
    const val FAILED = 5
}

object AssetPackErrorCode {
    /** The only failure here: no store serves the pack. */
    const val PACK_UNAVAILABLE = -2
}
