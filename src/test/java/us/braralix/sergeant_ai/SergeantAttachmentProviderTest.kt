/*
 * Shares a file from filesDir through the FileProvider authority and checks both the content URI
 * it gets and that reading that URI through the content resolver yields the same bytes.
 */
package us.braralix.sergeant_ai

import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SergeantAttachmentProviderTest {
  @Test fun appFileIsSharedAndReadBackThroughItsContentUri() {
    val context = RuntimeEnvironment.getApplication()
    val file = File(context.filesDir, "note.txt").apply { writeText("attached") }
    val uri = FileProvider.getUriForFile(context, "us.braralix.sergeant_ai.fileprovider", file)
    // The URI holds the authority, the path name the provider gives filesDir, then the file's
    // relative name.
    assertEquals("content://us.braralix.sergeant_ai.fileprovider/files/note.txt", uri.toString())
    assertArrayEquals(file.readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
  }
}
