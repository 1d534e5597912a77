package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdRichTextPart
import java.awt.Color

/** The text as one part of rich text in [foreground], markup kept as it is. */
fun String.toRichText(foreground: Color?): RdRichText = RdRichText(listOf(RdRichTextPart(this, foreground?.rgb)))

fun String.toRichAttributedText(): RdRichText = RdRichText(listOf(RdRichTextPart(this)))
