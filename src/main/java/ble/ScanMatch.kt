/*
 * Immutable value pairing a device address with a secondary flag, whose equality compares both
 * fields.
 */
package ble

data class ScanMatch(val address: String, val isSecondary: Boolean)
