/*
 * Holds one immutable snapshot of device readings; free RAM is a whole Long, while storage and
 * total RAM are Doubles.
 */
package com.torvodor.portal.diagnostics

data class DeviceHealth(
    val ramUsedPct:        Int,
    val freeRamMb:         Long,
    val totalRamGb:        Double,
    val freeStorageGb:     Double,
    val batteryPct:        Int,
    val isBatterySaver:    Boolean,
    val isBluetoothOn:     Boolean,
    val thermalStatusLabel: String
)
