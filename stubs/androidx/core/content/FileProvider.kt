// Stand-in for AndroidX FileProvider: content URIs for files under the paths named in the
// provider's FILE_PROVIDER_PATHS meta-data, and the provider that opens them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    private lateinit var authority: String

    override fun onCreate() = true

    /**
     * Makes no checks on the provider info here. AndroidX throws SecurityException when the
     * provider is exported or does not grant URI permissions.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        authority = info.authority.split(';').first()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = fileForUri(uri)
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val values = columns.map {
            if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length()
        }
        return MatrixCursor(columns.toTypedArray(), 1).apply { addRow(values) }
    }

    override fun getType(uri: Uri): String {
        val extension = fileForUri(uri).extension
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        throw UnsupportedOperationException("No external inserts")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileForUri(uri).delete()) 1 else 0

    private fun fileForUri(uri: Uri): File {
        val path = uri.encodedPath ?: throw IllegalArgumentException("No path in $uri")
        val split = path.indexOf('/', 1)
        val name = Uri.decode(path.substring(1, if (split < 0) path.length else split))
        val relative = if (split < 0) "" else Uri.decode(path.substring(split + 1))
        val root = readRoots(context!!, authority)[name]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, relative).canonicalFile
        if (!belongsTo(file, root)) {
            throw SecurityException("Resolved path jumped beyond configured root")
        }
        return file
    }

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        /** Throws IllegalArgumentException for a file under none of the configured paths. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            val (name, root) = readRoots(context, authority).entries
                .filter { belongsTo(path, it.value) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("No configured root contains $path")
            val relative = path.path.substring(root.path.length).trimStart('/')
            return Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(relative, "/"))
                .build()
        }

        private fun belongsTo(file: File, root: File) =
            file == root || file.path.startsWith(root.path + File.separator)

        /** The name -> directory pairs of the provider's paths XML. */
        private fun readRoots(context: Context, authority: String): Map<String, File> {
            val packageManager = context.packageManager
            val info =
                packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                    ?: throw IllegalArgumentException("No provider with authority $authority")
            val parser = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = HashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only four tags are known here. AndroidX also maps external-path,
                // external-media-path and root-path, which this loop skips.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                val path = parser.getAttributeValue(null, "path") ?: ""
                roots[name] = File(base, path).canonicalFile
            }
            return roots
        }
    }
}
