/*
 * Copies a component's default properties onto its Be control and, when component tracking is on,
 * keeps enabled state, tooltip and visibility in step through listeners. The listeners are added
 * and removed together by one lifetime bracket. Client properties are followed the same way,
 * through a callback.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlVisibility
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  /** Sets the control's default properties from the component and, if tracked, keeps them in step until [lifetime] ends. */
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    // The first copy happens even when tracking is off.
    control.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return
    val enabled = PropertyChangeListener { control.enabled.set(component.isEnabled) }
    val tooltip = PropertyChangeListener { control.tooltip.set(component.toolTipText) }
    val shown = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = control.visible.set(component.getControlVisibility())
      // Showing and hiding both recompute visibility through `getControlVisibility` rather than
      // using the event type.
      override fun componentHidden(e: ComponentEvent) = control.visible.set(component.getControlVisibility())
    }
    // All three listeners are added together while `lifetime` is alive and removed together when
    // it ends.
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener("enabled", enabled)
      component.addPropertyChangeListener(JComponent.TOOL_TIP_TEXT_KEY, tooltip)
      component.addComponentListener(shown)
    }, {
      component.removePropertyChangeListener("enabled", enabled)
      component.removePropertyChangeListener(JComponent.TOOL_TIP_TEXT_KEY, tooltip)
      component.removeComponentListener(shown)
    })
  }

  /** Calls [onChange] with the component's client property [propertyName], then, if tracked, with each new value. */
  fun trackComponentNamedProperty(component: JComponent, propertyName: String, trackOptions: TrackOptions, lifetime: Lifetime,
                                  onChange: (Any?) -> Unit) {
    // The current value is passed first, even when it is null.
    onChange(component.getClientProperty(propertyName))
    if (!trackOptions.componentChangeTrack) return
    // Later calls get the event's new value.
    val listener = PropertyChangeListener { onChange(it.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(propertyName, listener) },
                            { component.removePropertyChangeListener(propertyName, listener) })
  }
}
