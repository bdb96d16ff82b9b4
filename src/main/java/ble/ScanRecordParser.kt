/*
 * Turns one BLE ScanResult into a short string list whose first entry is a type code, parsing in
 * the constructor so results and isValid are ready at once. Records whose first nine raw bytes
 * equal a fixed prefix are identified by the 16 bytes after it, compared with two fixed UUIDs.
 * Other records are identified by how their manufacturer data for id 4046 begins, read as
 * uppercase hex.
 */
package ble

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.text.TextUtils
import java.util.Arrays

class ScanRecordParser(scanResult: ScanResult) {

    /**
     * Stays an empty list when the manufacturer data starts with neither known prefix.
     */
    var results: List<String> = ArrayList()
        private set
    private var valid = false

    private val uuidHex = "C745CAAB9D47444591DD61D42DF280C2"
    private var uuidPrimary = hexToBytes("FDCA0000000000000000000000000000")
    private var uuidSecondary = hexToBytes(uuidHex)

    init {
        parse(scanResult)
    }

    private fun parse(scanResult: ScanResult) {
        var data: List<String> = ArrayList()
        val address = scanResult.device.address
        //Records with the iBeacon prefix are matched by their UUID, others by manufacturer data
        if (hasIBeaconPrefix(scanResult.scanRecord)) {
            val scanMatch = matchRecord(scanResult.scanRecord, address)
            // No UUID match gives ["4", ""], two entries and no address, unlike the ["4", address]
            // returned when manufacturer data is missing.
            if (scanMatch.address.isEmpty()) {
                data = listOf("4", "")
                valid = false
                results = data
                return
            }
            // The secondary UUID gives type "1" and the primary gives "2"; the third entry is
            // empty.
            data = if (scanMatch.isSecondary) listOf("1", address, "") else listOf("2", address, "")
        } else {
            val code = 4046
            val manufacturerData = scanResult.scanRecord?.getManufacturerSpecificData(code)
            if (manufacturerData == null) {
                data = listOf("4", address)
                valid = false
                results = data
                return
            }
            else {
                val sb = StringBuffer()
                for (i in manufacturerData.indices) // Loop through every byte of published manufacturer data
                {
                    val hexString = String.format("%02X", manufacturerData[i])
                    sb.append(hexString) // Append each byte to a string
                }
                val adv: String = sb.toString() // String with the published data, as hex

                // "00CB" gives type "3" and "0001" gives "6", each with the whole hex string as
                // third entry; e.g. bytes 00 CB 05 give "00CB05".
                if(adv.startsWith("00CB"))
                {
                    data = listOf("3", address, adv)
                }
                else if (adv.startsWith("0001"))
                {
                    data = listOf("6", address, adv)
                }
                else
                {
                    // Any other prefix returns here, leaving results empty and isValid false.
                    return
                }
            }
        }
        valid = true
        results = data
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // %02X prints every byte as two uppercase digits, negative ones too: -1 gives "FF" and
            // 10 gives "0A".
            sb.append(String.format("%02X", b))
        }
        return sb.toString()
    }

    private fun hexToBytes(s: String): ByteArray {
        // Two hex digits make one byte, the first shifted left by four; e.g. "1F" gives 1*16+15 =
        // 31. The input needs an even count of valid hex digits.
        val len = s.length
        val data = ByteArray(len / 2)
        val mSBShift = 4
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl mSBShift) + Character.digit(
                s[i + 1],
                16
            )).toByte()
            i += 2
        }
        return data
    }

    // Compares the 16 bytes at offset 9 of the record with the secondary UUID
    private fun matchesSecondaryUuid(scanRecord: ScanRecord?): Boolean {
        val rawBytes = scanRecord?.bytes
        if (rawBytes != null) {
            if (uuidSecondary.contentEquals(Arrays.copyOfRange(rawBytes, 9, 25))) {
                return true
            }
        }
        return false
    }

    // Compares the 16 bytes at offset 9 of the record with the primary UUID
    private fun matchesPrimaryUuid(scanRecord: ScanRecord?): Boolean {
        val rawBytes = scanRecord?.bytes
        if (rawBytes != null) {
            if (uuidPrimary.contentEquals(Arrays.copyOfRange(rawBytes, 9, 25))) {
                return true
            }
        }
        return false
    }

    //Check if hex prefix is the same
    private fun hasIBeaconPrefix(scanRecord: ScanRecord?): Boolean {
        val rawBytes = scanRecord?.bytes
        // A null record gives a null string, which TextUtils.equals counts as no match.
        val hexBytes = rawBytes?.slice(0..8)?.toByteArray()
        val hexRepresentation = hexBytes?.let { toHex(it) }

        return TextUtils.equals(hexRepresentation, "0201061AFF4C000215")
    }

    private fun matchRecord(scanRecord: ScanRecord?, address: String): ScanMatch {
        // The primary UUID is checked first; an empty address in the returned ScanMatch marks no
        // match.
        return if (matchesPrimaryUuid(scanRecord)) {
            ScanMatch(address, false)
        } else if (matchesSecondaryUuid(scanRecord)) {
            ScanMatch(address, true)
        } else {
            ScanMatch("", false)
        }
    }

    val isValid: Boolean get() = valid
}
