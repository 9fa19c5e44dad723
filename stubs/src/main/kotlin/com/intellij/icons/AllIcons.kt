// Stands in for the IntelliJ Platform: its icons, each a blank 16x16 placeholder.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
    object Actions {
        val Cancel: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
        val Checked: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    }
}
