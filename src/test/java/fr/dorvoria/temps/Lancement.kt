/*
 * Starts the app as the phone would, Robolectric being its host: grants the permissions a user
 * would accept, launches MainActivity, prints its screen and menu, and writes the screen as a PNG
 * under target/. Run it with `mvn -B -q test -Dtest=Lancement` (not part of the default test run).
 */
package fr.dorvoria.temps

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lancement {
    @Test
    fun lancer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vue = activite.window.decorView
        println(ecran(activite))
        val menu = RoboMenu(activite).also { activite.onCreateOptionsMenu(it) }
        println("Menu : " + (0 until menu.size()).joinToString(" | ") { "${menu.getItem(it).title}" })
        val image = Bitmap.createBitmap(vue.width.coerceAtLeast(1), vue.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran : target/ecran.png")
    }
}
