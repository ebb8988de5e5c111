// Stand-in for AndroidX ShareCompat: builds an ACTION_SEND intent (with read access to its stream)
// and starts it through the platform's chooser.
package androidx.core.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

class ShareCompat private constructor() {

    class IntentBuilder(private val context: Context) {
        private val intent = Intent(Intent.ACTION_SEND)
        private var chooserTitle: CharSequence? = null

        fun setType(mimeType: String?) = apply { intent.type = mimeType }

        fun setSubject(subject: String?) = apply { intent.putExtra(Intent.EXTRA_SUBJECT, subject) }

        fun setText(text: CharSequence?) = apply { intent.putExtra(Intent.EXTRA_TEXT, text) }

        /**
         * Each call replaces the previous stream here, whereas AndroidX gathers several and sends
         * them with ACTION_SEND_MULTIPLE.
         */
        fun addStream(streamUri: Uri) = apply {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri)
            intent.clipData = ClipData.newRawUri(null, streamUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        fun setChooserTitle(title: CharSequence?) = apply { chooserTitle = title }

        fun startChooser() {
            context.startActivity(Intent.createChooser(Intent(intent), chooserTitle))
        }
    }
}
