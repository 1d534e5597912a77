/*
 * Declares two empty interfaces and ActionTimestamp, whose static getFlags returns the companion's
 * flags.
 */
package com.jetbrains.rdserver.actions

interface ActionTimestampSet

interface TimestampUpgradeResult

class ActionTimestamp {
  companion object {
    private val flags: IntArray? = null

    @JvmStatic
    fun getFlags(): IntArray? = flags
  }
}
