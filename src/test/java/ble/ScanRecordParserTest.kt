/*
 * Checks how ScanRecordParser turns one advertisement, given as hex bytes, into the list of
 * strings sent to Dart: a code, usually the address, and a payload. Records go through
 * Host.scanResult, so every match carries Host.ADDRESS.
 */
package ble

import com.sony.advagym_support.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanRecordParserTest {
    private val host = Host()
    private val address = Host.ADDRESS

    private fun parse(hex: String) = ScanRecordParser(host.scanResult(hex)).results

    @Test
    fun iBeaconRecordsAreMatchedByUuid() {
        val beacon = "0201061AFF4C000215"
        val tail = "00010002C5"
        // Only the 16 bytes between prefix and tail differ. Two known values give codes 2 and 1
        // with an empty payload, and any other gives code 4 with an empty second item instead of
        // the address.
        assertEquals(listOf("2", address, ""), parse(beacon + "FDCA0000000000000000000000000000" + tail))
        assertEquals(listOf("1", address, ""), parse(beacon + "C745CAAB9D47444591DD61D42DF280C2" + tail))
        assertEquals(listOf("4", ""), parse(beacon + "11111111111111111111111111111111" + tail))
    }

    @Test
    fun otherRecordsAreMatchedByManufacturerData4046() {
        // The same manufacturer key is used throughout, and the last three bytes decide the
        // result. 00CB11 gives 3 and 000122 gives 6, each echoing those bytes.
        assertEquals(listOf("3", address, "00CB11"), parse("02010606FFCE0F00CB11"))
        assertEquals(listOf("6", address, "000122"), parse("02010606FFCE0F000122"))
        // An unmatched payload under that key gives an empty list. A different key instead gives
        // code 4 with the address and no payload.
        assertEquals(emptyList<String>(), parse("02010606FFCE0F123456"))
        assertEquals(listOf("4", address), parse("02010606FF4C00010203"))
    }
}
