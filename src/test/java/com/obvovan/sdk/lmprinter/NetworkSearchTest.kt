/*
 * Runs PrinterSearcher's network search against three SNMP agents on loopback addresses.
 * startPrinters creates the agents and points the device finder at them through system properties
 * before each test, and stopPrinters closes them after it. Only two agents report Brother models,
 * so the tests expect two channels and check the details each one carries. They also check that
 * the callback gets nothing once the search has returned, and that cancelNetworkSearch ends a
 * 60-second search early.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.stubs.SnmpPrinterAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetworkSearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agents = mutableListOf<SnmpPrinterAgent>()

    /**
     * Builds one agent's answer table from a two-character serial: for "02" the test expects MAC
     * 00:80:77:00:00:02, serial E700002, node BRW02 and location Room 02.
     */
    private fun printer(model: String, serial: String, secure: String?): Map<String, String> {
        val table = mutableMapOf(
            "1.3.6.1.2.1.25.3.2.1.3.1" to model,
            "1.3.6.1.2.1.2.2.1.6.1" to "00:80:77:00:00:$serial",
            "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.1.0" to "E7000$serial",
            "1.3.6.1.4.1.1240.2.3.4.1.1.0" to "BRW$serial",
            "1.3.6.1.2.1.1.6.0" to "Room $serial"
        )
        // A null flag leaves its OID out, so the agent answers noSuchName and the test expects no
        // IsSecureConnectionSupported key.
        if (secure != null) {
            table["1.3.6.1.4.1.2435.2.4.3.2435.5.39.1.0"] = secure
        }
        return table
    }

    @Before
    fun startPrinters() {
        agents.add(SnmpPrinterAgent("127.0.0.2", 0, printer("Brother MW-145MFi", "02", "1")))
        // The first agent binds a free port and the others reuse it on their own addresses, since
        // the device finder sends to every address on the one devicefinder.port.
        val port = agents[0].port
        agents.add(SnmpPrinterAgent("127.0.0.3", port, printer("Brother MW-260MFi", "03", null)))
        // Answers discovery like the others, but its model is not among the channels the test
        // expects.
        agents.add(SnmpPrinterAgent("127.0.0.4", port, printer("Acme Scanner 9", "04", "1")))
        System.setProperty("devicefinder.addresses", "127.0.0.2,127.0.0.3,127.0.0.4")
        System.setProperty("devicefinder.port", port.toString())
        // Shortens how long discovery gathers replies and each GET waits, from 1000 ms to 500.
        System.setProperty("devicefinder.replyWindowMillis", "500")
    }

    @After
    fun stopPrinters() {
        agents.forEach { it.close() }
    }

    @Test
    fun findsKnownPrintersWithTheirDetails() {
        val handed = Collections.synchronizedList(mutableListOf<Channel>())
        val result = PrinterSearcher.startNetworkSearch(app, NetworkSearchOption(4.0, false)) { handed.add(it) }

        assertEquals(PrinterSearchError.ErrorCode.NoError, result.error.code)
        val channels = result.channels.associateBy { it.channelInfo }
        assertEquals(setOf("127.0.0.2", "127.0.0.3"), channels.keys)
        // Every returned channel was handed to the callback, and nothing else was.
        assertEquals(result.channels.toSet(), handed.toSet())
        assertTrue(result.channels.all { it.channelType == Channel.ChannelType.Wifi })

        val first = channels.getValue("127.0.0.2").extraInfo
        assertEquals("127.0.0.2", first[Channel.ExtraInfoKey.IpAddress])
        assertEquals("MW-145MFi", first[Channel.ExtraInfoKey.ModelName])
        assertEquals("00:80:77:00:00:02", first[Channel.ExtraInfoKey.MACAddress])
        assertEquals("E700002", first[Channel.ExtraInfoKey.SerialNubmer])
        assertEquals("BRW02", first[Channel.ExtraInfoKey.NodeName])
        assertEquals("Room 02", first[Channel.ExtraInfoKey.Location])
        assertEquals("1", first[Channel.ExtraInfoKey.IsSecureConnectionSupported])
        assertFalse(first.containsKey(Channel.ExtraInfoKey.isCommandSecurityEnabled))

        val second = channels.getValue("127.0.0.3").extraInfo
        assertEquals("MW-260MFi", second[Channel.ExtraInfoKey.ModelName])
        assertFalse(second.containsKey(Channel.ExtraInfoKey.IsSecureConnectionSupported))
    }

    @Test
    fun nothingIsReportedAfterTheSearchReturns() {
        val reported = Collections.synchronizedList(mutableListOf<String>())
        val result = PrinterSearcher.startNetworkSearch(app, NetworkSearchOption(2.0, false)) {
            Thread.sleep(2000) // the first printer is still being handed on when the duration ends
            reported.add(it.channelInfo)
        }
        // Copied at once, so the sleep below can show whether a late callback still adds an entry.
        val returned = reported.toList()
        Thread.sleep(1000)
        // The callback in progress when the duration ended was waited for, and its one channel is
        // also the only one returned.
        assertEquals(1, returned.size)
        assertEquals(returned, reported.toList())
        assertEquals(returned, result.channels.map { it.channelInfo })
    }

    @Test
    fun cancelEndsALongSearch() {
        val searching = AtomicBoolean(true)
        val canceller = thread {
            // a cancel before the search has started reaches nothing, so it is sent until the end
            while (searching.get()) {
                Thread.sleep(100)
                PrinterSearcher.cancelNetworkSearch()
            }
        }
        val start = System.currentTimeMillis()
        val result = PrinterSearcher.startNetworkSearch(app, NetworkSearchOption(60.0, false)) { }
        // The canceller stops only after the search has returned, and it is joined, so no cancel
        // from this test can reach a later search.
        searching.set(false)
        canceller.join()

        assertEquals(PrinterSearchError.ErrorCode.Canceled, result.error.code)
        assertTrue(System.currentTimeMillis() - start < 10000)
    }
}
