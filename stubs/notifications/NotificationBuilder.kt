// Stand-in for the support library's notification builder; build() hands on to the framework's.
package notifications

import android.app.Notification
import android.content.Context

class NotificationBuilder(private val context: Context, private val channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var progress = 0
    var progressMax = 0
    var progressIndeterminate = false
    val notification = Notification()

    fun setTicker(ticker: CharSequence?) {
        notification.tickerText = ticker
    }

    fun setFlag(mask: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or mask else notification.flags and mask.inv()
    }

    fun build(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setTicker(notification.tickerText)
        .setProgress(progressMax, progress, progressIndeterminate)
        .build()
        .also { it.flags = it.flags or notification.flags }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
