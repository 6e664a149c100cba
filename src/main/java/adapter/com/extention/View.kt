/*
 * Gives views a left-only padding setter and a click listener that drops taps that follow too
 * quickly.
 */
package adapter.com.extention

import android.os.SystemClock
import android.view.View

fun View.setPaddingLeft(leftPadding: Int) {
    this.setPadding(leftPadding, 0, 0, 0)
}

fun View.SinglerClick(debounceTime: Long = 300L, action: () -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0
        override fun onClick(v: View) {
            // Taps within debounceTime of the previous accepted tap are ignored; lastClickTime is
            // stored after action returns.
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceTime) return
            else action()
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}
