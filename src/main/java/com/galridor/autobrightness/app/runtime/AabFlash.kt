/*
 * Shows the given text as a short toast on the given context.
 */
package com.galridor.autobrightness.app.runtime

import android.content.Context
import android.widget.Toast

/** Short on-screen messages. */
object AabFlash {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
