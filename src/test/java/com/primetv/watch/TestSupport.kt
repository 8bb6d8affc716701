/*
 * Shared test helpers: a poll loop that advances Robolectric's paused main Looper while other
 * threads work, and a JDK HTTP server bound to loopback on a free port.
 */
package com.primetv.watch

import android.os.Looper

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

import org.robolectric.Shadows.shadowOf

/** Runs the main Looper and its clock until [condition] holds; fails after ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advancing the Looper's clock by 20 ms lets delayed posts come due, and the short sleep
        // gives background threads time between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** A loopback HTTP server answering each path as [answer] says. */
fun serve(answer: (String) -> Pair<Int, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") {
            val (code, body) = answer(it.requestURI.path)
            it.sendResponseHeaders(code, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"
