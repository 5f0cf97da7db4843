/*
 * Plain rule checks for Radio and JS that build no activity. parse reduces push data to a Payload,
 * and event holds a tapped URL until both tabs and page report ready. JS.locationResult builds the
 * location success or error script.
 */
package io.zalvolix.smartplan

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioRulesTest {
    @Test
    fun parseTakesTheRouteWithoutItsQuery() {
        // The ?from=push query is dropped from the route, and the third Payload field is null.
        val payload = Radio.parse(mapOf("url" to "https://acme.main.example/shift/3/?from=push", "mark_as_read_url" to "https://acme.main.example/read/"))
        assertEquals(Radio.Payload("https://acme.main.example/shift/3/", "https://acme.main.example/read/", null), payload)
        assertNull(Radio.parse(emptyMap()).routeurl)
        // without a url the toast shows the alert's body
        assertEquals("Shift moved", Radio.parse(mapOf("aps" to """{"alert": {"title": "Rota", "body": "Shift moved"}}""")).text)
    }

    @Test
    fun eventHoldsWorkUntilTabsAndPageAreReady() {
        val radio = Radio()
        radio.event(tap = "https://acme.main.example/activity/")
        // The tap stays stored after tabs alone. page=true then releases it and clears it.
        radio.event(tabs = true)
        assertEquals("https://acme.main.example/activity/", radio.store.tap)
        radio.event(page = true)
        assertNull(radio.store.tap)
        // A notification that arrives while tabs are false is kept in the store.
        radio.event(tabs = false, noti = Radio.Noti(true, Radio.Payload(null, null, null)))
        assertEquals(Radio.Noti(true, Radio.Payload(null, null, null)), radio.store.noti)
    }

    @Test
    fun locationResultScripts() {
        val fix = Location("fused").apply { latitude = 1.5; longitude = 2.5; accuracy = 3f }
        // The Float accuracy 3f prints as 3.0 inside the quoted JSON.
        assertEquals("""window.native?.locationSuccess('{"latitude": 1.5, "longitude": 2.5, "accuracy": 3.0}')""", JS.locationResult(fix, 6))
        assertEquals("window.native?.locationError(6)", JS.locationResult(null, 6))
        // A null location with a null code falls back to error 10.
        assertEquals("window.native?.locationError(10)", JS.locationResult(null, null))
    }
}
