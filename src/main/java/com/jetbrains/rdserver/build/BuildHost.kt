/*
 * Declares an empty internal class with no members.
 */
package com.jetbrains.rdserver.build

internal class BuildHost
