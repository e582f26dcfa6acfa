/*
 * Describes one FMSAlertController button: label, style, optional tap callback and an enabled flag
 * whose changes make the owning controller rebuild its buttons.
 */
package com.zalnolin.fmslib.ui

import com.zalnolin.fmslib.FMSApplication

class FMSAlertAction constructor(val title: String, val style: FMSAlertActionStyle, val handler: FMSAlertActionHandler?) {
    enum class FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    interface FMSAlertActionHandler {
        fun handler(action: FMSAlertAction)
    }

    constructor(titleResource: Int, style: FMSAlertActionStyle, handler: FMSAlertActionHandler?) : this(FMSApplication.getInstance().getString(titleResource), style, handler)

    var isEnabled = true
        set(value) {
            field = value
            // Before addAction sets alertController, the new value is only stored.
            alertController?.actionDidChangeState()
        }

    var alertController: FMSAlertController? = null
}
