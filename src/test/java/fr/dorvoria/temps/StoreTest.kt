/*
 * Checks Store and TestSofty persistence against the real "ndf" SharedPreferences, sometimes
 * editing keys directly to set up the old single-vehicle key or an aged role. Robolectric gives
 * each test a fresh application, so no test depends on another's data.
 */
package fr.dorvoria.temps

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ndf = app.getSharedPreferences("ndf", Context.MODE_PRIVATE)

    /**
     * MAC addresses of the stored vehicles, in stored order.
     */
    private fun macs() = Store.vehicules(app).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("mac") } }

    // Job 19 : l'ancienne clé MAC unique devient « Mon véhicule », écrite au premier enregistrement ; un retrait dure.
    @Test fun vehiculesMigresEtRetraitDurable() {
        // The old single-MAC key; its lookup is expected to ignore case, as "aa:bb" shows.
        Store.setVehicule(app, "AA:BB")
        assertEquals("Mon véhicule", Store.nomVehicule(app, "aa:bb"))
        // The migrated list is not written until the first vehicle is added.
        assertFalse(ndf.contains("vehicules"))
        // The name is trimmed, and the old vehicle is stored first under "Mon véhicule".
        Store.ajouterVehicule(app, "  Clio ", "CC:DD")
        assertEquals("[Mon véhicule, Clio]", Store.vehicules(app).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("nom") } }.toString())
        // The old key is cleared once the list has been written.
        assertEquals("", Store.vehicule(app))
        Store.retirerVehicule(app, "cc:dd")
        assertEquals(listOf("AA:BB"), macs())
        // Seul l'ancien véhicule : le retirer ne le fait pas renaître de l'ancienne clé.
        Store.setVehicule(app, "EE:FF")
        // Back to the old key alone; removing that vehicle must not bring it back from the key.
        ndf.edit().remove("vehicules").commit()
        Store.retirerVehicule(app, "EE:FF")
        assertEquals(emptyList<String>(), macs())
        assertFalse(Store.estVehicule(app, "EE:FF"))
    }

    @Test fun fileEtJournalBornes() {
        Store.ajouter(app, "debut", 0L, null)
        Store.ajouter(app, "fin", 1000L, 2.5)
        // Acknowledging id 2 removes only that event; the next one still gets id 3.
        Store.acquitter(app, 2)
        Store.ajouter(app, "debut", 0L, null)
        val f = Store.evenements(app)
        assertEquals(listOf(1L, 3L), (0 until f.length()).map { f.getJSONObject(it).getLong("id") })
        // A time of 0 is written as an ISO timestamp in UTC.
        assertEquals("1970-01-01T00:00:00.000Z", f.getJSONObject(0).getString("ts"))
        // 199 more events make 201; only 200 are kept, the oldest (id 1) is dropped, leaving ids 3
        // to 202.
        for (i in 1..199) Store.ajouter(app, "t", 0L, null)
        val g = Store.evenements(app)
        assertEquals(200, g.length())
        assertEquals(3L, g.getJSONObject(0).getLong("id"))
        assertEquals(202L, g.getJSONObject(199).getLong("id"))
        // The log keeps the last 40 lines, so of 41 messages m1 is dropped.
        for (i in 1..41) Store.journal(app, "m$i")
        val l = Store.lireJournal(app).split("\n")
        assertEquals(40, l.size)
        assertTrue(l.first().endsWith(" m2") && l.last().endsWith(" m41"))
    }

    @Test fun roleExpireApres3h() {
        Store.setRoleTrajet(app, "passager", "Paul")
        assertEquals("passager" to "Paul", Store.roleTrajet(app) to Store.equipageNoms(app))
        // 3 hours is 10,800,000 ms.
        val h3 = 3 * 3600_000L
        // One minute short of 3 hours the role still holds; at exactly 3 hours both role and names
        // are cleared.
        ndf.edit().putLong("roleA", System.currentTimeMillis() - h3 + 60_000).commit()
        assertEquals("passager", Store.roleTrajet(app))
        ndf.edit().putLong("roleA", System.currentTimeMillis() - h3).commit()
        assertEquals("" to "", Store.roleTrajet(app) to Store.equipageNoms(app))
        // An empty role also clears the crew names.
        Store.setRoleTrajet(app, "", "Paul")
        assertEquals("", Store.equipageNoms(app))
    }

    // Job 18 : file de diagnostic, seulement après l'accord.
    @Test fun testSoftyFile() {
        val d = JSONObject().put("n", 0)
        // Recorded before consent, so nothing is queued.
        TestSofty.noter(app, "a", d)
        TestSofty.regler(app, true)
        // vider returns the queue and empties it, so a second call gives "[]".
        assertEquals("[]", TestSofty.vider(app))
        TestSofty.noter(app, "a", d)
        assertEquals("a", JSONArray(TestSofty.vider(app)).getJSONObject(0).getString("type"))
        assertEquals("[]", TestSofty.vider(app))
        TestSofty.noter(app, "a", d)
        // couper discards the queued "a" and stops recording "b".
        TestSofty.couper(app)
        TestSofty.noter(app, "b", d)
        assertEquals("[]", TestSofty.vider(app))
        TestSofty.reprendre(app)
        // 401 entries exceed the 400 limit, so the first (n=1) is dropped and the queue starts at
        // n=2.
        for (i in 1..401) TestSofty.noter(app, "e", JSONObject().put("n", i))
        val f = JSONArray(TestSofty.vider(app))
        assertEquals(400, f.length())
        assertEquals(2, f.getJSONObject(0).getJSONObject("donnees").getInt("n"))
    }
}
