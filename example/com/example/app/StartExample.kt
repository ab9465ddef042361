package com.example.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.TokenSwapServer

/**
 * The start (README): launches MainActivity, whose engine the registrant fills with every plugin,
 * then plays Dart: sends the calls of the file that -Dcalls names and prints every reply, event and
 * call back to Dart. `$TOKEN_SWAP_URL` in the file stands for the token-swap server that this run
 * starts on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("Name a calls file: ./start calls.txt"))
        TokenSwapServer().use { tokenSwap ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val lines = calls.readLines().map { it.replace("\$TOKEN_SWAP_URL", tokenSwap.url()) }
            DartSide(activity, activity.flutterEngine, ::println).run(lines)
        }
    }
}
