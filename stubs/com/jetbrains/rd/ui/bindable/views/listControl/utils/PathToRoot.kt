// Stand-in for the rd UI's tree helper (com.jetbrains.rd.ui.bindable.views.listControl.utils).
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import java.awt.Component

/** [component] and its parents up to the root. */
fun pathToRoot(component: Component): List<Component> = generateSequence(component) { it.parent }.toList()
