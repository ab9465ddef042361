/*
 * Measures how long each phase of an OkHttp call takes and passes the times to PLYNetworkManager.
 * OkHttp calls each override as the call moves through its phases, and every override funnels into
 * printEvent with a fixed event name. A "Start" event saves a System.nanoTime stamp in a field,
 * and the matching "End" event turns the gap into milliseconds and records it under a phase key.
 * Start stamps live on the listener instance, so a start and its end must reach the same instance.
 * Nothing is stamped while PLYNetworkManager.recordHttpCall is false.
 */
package io.fenteno.network

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

internal class PLYHttpEventListener : EventListener() {
    /**
     * Each field holds the start stamp for one phase. The next start of that phase overwrites it,
     * so calls sharing one listener instance also share these values. If an end arrives with no
     * earlier start on this instance, the field is still 0, and the duration is measured from
     * zero.
     */
    private var callStartNanos: Long = 0
    private var dnsStartNanos: Long = 0
    private var connectStartNanos: Long = 0
    private var secureConnectStartNanos: Long = 0
    private var connectionAcquiredStartNanos: Long = 0
    private var responseHeaderStartNanos: Long = 0
    private var responseBodyStartNanos: Long = 0

    /**
     * Chooses the phase by matching functionName against the string labels below, so a label must
     * match exactly what the override passes. Event names without a branch fall through and do
     * nothing.
     */
    private fun printEvent(functionName: String, call: Call) {

        // This check runs before any stamping. While recording is off, start fields keep their old
        // values, and no duration is recorded.
        if (!PLYNetworkManager.recordHttpCall) {
            return
        }

        // nanoTime is monotonic, so differences between stamps give elapsed time that wall-clock
        // changes cannot skew.
        val nowNanos = System.nanoTime()
        val url = call.request().url.toString()
        when (functionName) {
            "callStart" -> callStartNanos = nowNanos
            "callEnd" -> {
                // Worked example: callStart stamped at 1_000_000_000 ns and callEnd at
                // 1_250_000_000 ns give 250_000_000 ns, which toMillis turns into 250 ms under the
                // "call" key. Sub-millisecond remainders are truncated.
                TimeUnit.NANOSECONDS.toMillis(nowNanos - callStartNanos).also { duration ->
                    PLYNetworkManager.record("call", duration)
                    log(duration, functionName, url)
                }
            }
            "secureConnectStart" -> secureConnectStartNanos = nowNanos
            "secureConnectEnd" -> {
                TimeUnit.NANOSECONDS.toMillis(nowNanos - secureConnectStartNanos).also { duration ->
                    PLYNetworkManager.record("secure_connection", duration)
                    log(duration, functionName, url)
                }
            }
            "dnsStart" -> dnsStartNanos = nowNanos
            "dnsEnd" -> {
                TimeUnit.NANOSECONDS.toMillis(nowNanos - dnsStartNanos).also { duration ->
                    PLYNetworkManager.record("dns", duration)
                    log(duration, functionName, url)
                }
            }
            "connectStart" -> connectStartNanos = nowNanos
            "connectEnd" -> {
                TimeUnit.NANOSECONDS.toMillis(nowNanos - connectStartNanos).also { duration ->
                    PLYNetworkManager.record("connect", duration)
                    log(duration, functionName, url)
                }
            }
            "connectionAcquired" -> connectionAcquiredStartNanos = nowNanos
            "connectionReleased" -> {
                // Spans the time from acquiring a connection to releasing it. It is recorded as
                // "connection" and is separate from the "connect" time to open a socket.
                TimeUnit.NANOSECONDS.toMillis(nowNanos - connectionAcquiredStartNanos).also { duration ->
                    PLYNetworkManager.record("connection", duration)
                    log(duration, functionName, url)
                }
            }
            "responseHeadersStart" -> responseHeaderStartNanos = nowNanos
            "responseHeadersEnd" -> {
                TimeUnit.NANOSECONDS.toMillis(nowNanos - responseHeaderStartNanos).also { duration ->
                    PLYNetworkManager.record("response_headers", duration)
                    log(duration, functionName, url)
                }
            }
            "responseBodyStart" -> responseBodyStartNanos = nowNanos
            "responseBodyEnd" -> {
                TimeUnit.NANOSECONDS.toMillis(nowNanos - responseBodyStartNanos).also { duration ->
                    PLYNetworkManager.record("response_body", duration)
                    log(duration, functionName, url)
                }
            }
        }
    }

    // No-op: durations are only recorded, not logged
    private fun log(timeDurationMs: Long, functionName: String, url: String) {
    }

    /**
     * Starts the whole-call timer that callEnd closes. It is the only stamp covering every phase
     * together.
     */
    override fun callStart(call: Call) {
        printEvent("callStart", call)
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        printEvent("dnsStart", call)
    }

    override fun dnsEnd(
        call: Call,
        domainName: String,
        inetAddressList: List<InetAddress>
    ) {
        super.dnsEnd(call, domainName, inetAddressList)
        printEvent("dnsEnd", call)
    }

    override fun connectStart(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy
    ) {
        super.connectStart(call, inetSocketAddress, proxy)
        printEvent("connectStart", call)
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        printEvent("connectEnd", call)
    }

    /**
     * No branch in printEvent matches "connectFailed", so a failed attempt records nothing.
     * connectStartNanos keeps its stamp until the next connectStart.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        printEvent("connectFailed", call)
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        printEvent("secureConnectStart", call)
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        printEvent("secureConnectEnd", call)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        printEvent("connectionAcquired", call)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        printEvent("connectionReleased", call)
    }

    /**
     * Request-body events have no branch in printEvent, so upload time is not recorded.
     */
    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        printEvent("requestBodyStart", call)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        printEvent("requestBodyEnd", call)
    }

    /**
     * Failure events such as this one and responseFailed fall through printEvent without
     * recording. The phase that failed therefore has no end measurement.
     */
    override fun requestFailed(call: Call, ioe: IOException) {
        super.requestFailed(call, ioe)
        printEvent("requestFailed", call)
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        printEvent("responseHeadersStart", call)
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        printEvent("responseHeadersEnd", call)
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        printEvent("responseBodyStart", call)
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        printEvent("responseBodyEnd", call)
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        super.responseFailed(call, ioe)
        printEvent("responseFailed", call)
    }

    /**
     * Closes the "call" measurement begun in callStart. Because record overwrites by key, only the
     * latest call's total remains.
     */
    override fun callEnd(call: Call) {
        printEvent("callEnd", call)
    }

    /**
     * The cache events only delegate to EventListener and are never timed.
     */
    override fun cacheHit(call: Call, response: Response) {
        super.cacheHit(call, response)
    }

    override fun cacheMiss(call: Call) {
        super.cacheMiss(call)
    }
}
