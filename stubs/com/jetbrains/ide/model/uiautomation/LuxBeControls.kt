// Stand-in for the protocol's Be model of a luxified component (com.jetbrains.ide.model.uiautomation):
// the client draws the lux window [luxId] in place of the control.
package com.jetbrains.ide.model.uiautomation

class BeLuxComponent(val luxId: Int) : BeControl()
