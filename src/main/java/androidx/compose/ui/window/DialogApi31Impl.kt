/*
 * Applies blur settings to a dialog's platform Window on API 31 and later, where blur-behind and
 * background blur radii exist.
 */
package androidx.compose.ui.window

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.S)
internal object DialogApi31Impl {

    @DoNotInline
    fun setBlurBehindRadius(window: Window, blurBehindRadius: Int) {
        // A positive radius turns blur-behind on; zero or negative clears the flag rather than
        // setting a zero radius.
        if (blurBehindRadius > 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            val attrs = window.attributes
            attrs.blurBehindRadius = blurBehindRadius
            // Reassigning attributes is what tells the window the radius changed.
            window.attributes = attrs
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        }
    }

    @DoNotInline
    fun setBackgroundBlurRadius(window: Window, backgroundBlurRadius: Int) {
        window.setBackgroundBlurRadius(backgroundBlurRadius)
    }
}
