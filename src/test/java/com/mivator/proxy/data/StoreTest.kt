package com.mivator.proxy.data

import com.mivator.proxy.App
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** profiles.json as App loads it at start. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun unreadableSavedFileSurvivesTheNextSave() {
        val saved = File(App.instance.filesDir, "profiles.json")
        val unreadable = """{"subscriptions":[{"id":"s1","name":"机场","url":"https://a.example/sub"}],"nodes":[{"id":"""
        saved.writeText(unreadable)
        val store = Store(App.instance).apply { load() }
        assertEquals(0, store.data.value.subscriptions.size)

        store.addSubscription("新", "https://b.example/sub")
        assertEquals(listOf("新"), Store(App.instance).apply { load() }.data.value.subscriptions.map { it.name })
        assertEquals(unreadable, File(App.instance.filesDir, "profiles.json.bak").readText())
    }
}
