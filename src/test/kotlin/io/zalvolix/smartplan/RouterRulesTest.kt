/*
 * Tests the routing rules on their own. It checks URL matching through the eq and neq infix
 * helpers, placeholder filling with Router.qualify, tab URLs from String.fromRoute, and how
 * UrlsFetchHandler turns a fetched JSON table into Router.urls. Each test sets State.account
 * first, because the expected full URLs carry the account host.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.utils.eq
import io.zalvolix.smartplan.utils.fromRoute
import io.zalvolix.smartplan.utils.neq
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterRulesTest {
    @Test
    fun routeMatching() {
        State.account = "acme.main.example"
        assertTrue("https://acme.main.example/plans/3/weeks/" eq Route.Plans)
        assertTrue("https://acme.main.example/account/members/12/" eq Route.Employee)
        // A further segment after the member id stops the match, so a pattern has to cover the
        // whole path rather than a prefix of it.
        assertFalse("https://acme.main.example/account/members/12/edit/" eq Route.Employee)
        assertTrue("https://acme.main.example/account/members/" eq Route.Employees)
        assertFalse("https://acme.main.example/account/members/new/" eq Route.Employees)
        // rotas only matches the host itself
        assertTrue(Router.urls[Route.Rotas]!!.first() eq Route.Rotas)
        assertFalse("https://acme.main.example/x" eq Route.Rotas)
        // A null route matches nothing.
        assertFalse("anything" eq null)
        assertTrue("https://acme.main.example/me/" neq Route.Login)
    }

    @Test
    fun qualifyFillsPlaceholdersFromTheCurrentUrl() {
        State.account = "acme.main.example"
        // The number found between slashes in the current URL replaces the numeric placeholder, so
        // plans/42/weeks gives plans/42/shifts/new.
        assertEquals("https://acme.main.example/plans/42/shifts/new/", Router.qualify(Route.NewShift, "https://acme.main.example/plans/42/weeks/"))
        // a number not between slashes is not taken, so the placeholder stays
        assertEquals("https://acme.main.example/plans/[0-9]+/shifts/new/", Router.qualify(Route.NewShift, "https://acme.main.example/plans?id=42"))
    }

    @Test
    fun tabUrlsFromRoutes() {
        // With no account, the login URL uses the www host. A route with no tab URL, such as
        // Shift, yields null.
        State.account = null
        assertEquals("https://www.main.example/account/login/", String.fromRoute(Route.Login))
        State.account = "acme.main.example"
        assertEquals("https://acme.main.example/", String.fromRoute(Route.Rotas))
        assertEquals("https://acme.main.example/messages/inbox/", String.fromRoute(Route.Messages))
        assertEquals("https://acme.main.example/account/members/", String.fromRoute(Route.Employees))
        assertNull(String.fromRoute(Route.Shift))
    }

    @Test
    fun routeTablePatternsAndDefaults() {
        State.account = "acme.main.example"
        // a route that this version does not know is skipped
        UrlsFetchHandler(JSONObject("""{"a": {"name": "Abs.ence", "pattern": "/absence/<int:id>/edit/<str:part_name>/"}, "b": {"name": "Rotas", "pattern": "/"},
            "c": {"name": "Timesheets", "pattern": "/timesheets/"}}"""), true)
        // Path converters become regular expressions, and both the int and the str parameter turn
        // into [0-9]+ here.
        assertEquals(listOf("/absence/[0-9]+/edit/[0-9]+/"), Router.urls[Route.Absence])
        // The root pattern for Rotas is kept as the full account URL rather than a bare slash.
        assertEquals(listOf("https://acme.main.example/"), Router.urls[Route.Rotas])
        // Download is absent from the fetched JSON, so its default pattern stays in the table.
        assertEquals(listOf("/files/.+/\\?download=true"), Router.urls[Route.Download])
        val before = Router.urls
        // Handling null with false must leave the very same table object in place, which is
        // checked by identity.
        UrlsFetchHandler(null, false)
        assertTrue(before === Router.urls)
    }
}
