package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dialog

/** The adapter of a dialog the client draws. */
class LuxDialogAdapter(lifetime: Lifetime, model: LxPanel, dialog: Dialog) : LuxComponentAdapter(lifetime, model, dialog) {
  val isModal: Boolean get() = (window as Dialog).isModal
}
