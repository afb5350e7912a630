package com.raltato

import dartside.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndAnswersOnItsChannel() {
        val dart = DartSide()
        assertEquals(false, dart.call("getPlayerState").value)
    }
}
