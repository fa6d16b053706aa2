package com.example.slang

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The service's plain rules: when a bubble shows again, where a card goes and which logo face a
 * moment shows. Plain JVM.
 */
class CardRulesTest {
    private fun cooked(index: Int?) =
        listOf(SlangMatch("cooked", listOf("hukas", "küpsetatud"), 0, 6, listOf("doomed", "ready to eat"), index))

    @Test fun bubbleMemoryShowsChangedContentAndKeepsDismissals() {
        val memory = BubbleMemory()
        val (et, ctx) = ExplanationLanguage.ET to ExplanationMode.CONTEXT
        fun shows(chat: String, index: Int?, mode: ExplanationMode = ctx) = memory.shouldShow(chat, cooked(index), et, mode)
        assertFalse(memory.shouldShow("mari", emptyList(), et, ctx))
        memory.markShown("mari", cooked(1), et, ctx)
        assertFalse("the same message read again", shows("mari", 1))
        assertTrue("the message changed its sense", shows("mari", 0))
        assertTrue("another chat", shows("kool", 1))
        assertTrue("another mode", shows("mari", 1, ExplanationMode.BOTH))

        memory.dismiss("mari", cooked(0), et, ctx, "cooked")
        memory.dismiss("mari", cooked(0), et, ctx, "fr")
        assertFalse(shows("mari", 0))
        assertEquals("a term not shown keeps the earlier pick", "cooked", memory.preferredTerm("mari", cooked(1)))
        assertNull(memory.preferredTerm("kool", cooked(1)))
        memory.markShown("mari", cooked(1), et, ctx)
        assertTrue("new content shown in between lifts the dismissal", shows("mari", 0))
        memory.reset()
        assertNull(memory.preferredTerm("mari", cooked(1)))
    }

    @Test fun cardPlacementBelowTheMessage() {
        val screen = Box(0, 0, 1000, 2000)
        fun below(message: Box, obstacles: List<Box> = emptyList(), width: Int = 300) =
            AnchoredCardPlacement.below(message, screen, obstacles, width, 100, 10)
        assertEquals("aligned to the side with room", Box(600, 210, 900, 310), below(Box(700, 100, 900, 200)))
        assertEquals(Box(100, 210, 400, 310), below(Box(100, 100, 300, 200)))
        assertEquals("clamped into the screen", Box(0, 210, 300, 310), below(Box(-50, 100, 100, 200)))
        // Obstacles in any order: the first in the way pushes the card down, room above the next stops.
        assertEquals(Box(100, 410, 400, 510),
            below(Box(100, 100, 300, 200), listOf(Box(0, 520, 1000, 600), Box(0, 220, 1000, 400))))
        assertEquals("an obstacle beside is no obstacle", Box(100, 210, 400, 310),
            below(Box(100, 100, 300, 200), listOf(Box(500, 210, 1000, 400))))
        assertNull("no room below", below(Box(100, 1850, 300, 1950)))
        assertNull("wider than the screen", below(Box(100, 100, 300, 200), width = 1001))
    }

    @Test fun logoCycleFlipsBetweenFaces() {
        assertEquals(LogoTransition(LogoFace(null), 1f, false), LogoCycle.frameAt(-5))
        assertEquals(LogoFace(1), LogoCycle.faceAt(6_500))
        assertEquals("five logos, then round again", LogoFace(0), LogoCycle.faceAt(22_000))
        // A flip: the old face shrinks and rises, then the new one grows back into place.
        assertEquals(LogoTransition(LogoFace(0), 0.5f, true, -0.13333334f), LogoCycle.frameAt(4_100))
        assertEquals(LogoTransition(LogoFace(null), 0.5f, true, 0.13333334f), LogoCycle.frameAt(4_200))
        assertEquals(LogoTransition(LogoFace(null), 1f, false), LogoCycle.frameAt(4_300))
    }
}
