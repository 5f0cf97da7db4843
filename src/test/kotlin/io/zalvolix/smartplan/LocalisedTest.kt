package io.zalvolix.smartplan

import io.zalvolix.smartplan.utils.localised
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LocalisedTest {
    private val keys = listOf("me", "rotas", "activity", "messages", "employees", "more", "pending", "available", "available_plural",
        "next_shift", "no_next_shift", "working_with", "no_coworkers", "download_done", "downloading", "download_image", "yes")

    @Test
    fun pageLanguageWinsAndEveryTextExistsInTheFiveLanguages() {
        State.language = "de"
        assertEquals("Ich", "me".localised())
        for (language in State.locales) {
            State.language = language
            assertTrue(keys.none { localised(it).isEmpty() })
        }
        State.language = "sv"
        assertEquals("Nästa pass", localised("next_shift"))
    }

    @Test
    @Config(qualifiers = "nb")
    fun deviceLanguageWhenTheAppHasIt() {
        State.language = null
        assertEquals("Meg", "me".localised())
    }

    @Test
    @Config(qualifiers = "fr")
    fun danishOtherwise() {
        State.language = null
        assertEquals("Mig", "me".localised())
    }
}
