package app.file

import app.api.check.AppletBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileModuleTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own bridge.
     */
    private val bridge = AppletBridge()

    /**
     * Gives only the errMsg of a sync call, for asserting the ok or fail text.
     */
    private fun errMsg(event: String, params: JSONObject) = bridge.sync(event, params).getString("errMsg")

    /**
     * Reads a file back as UTF-8 text through the asynchronous readFile.
     */
    private fun read(path: String) =
        bridge.call("readFile", JSONObject().put("filePath", path).put("encoding", "utf8")).getString("data")

    @Test
    fun writeReadAppendAndPathOperations() {
        bridge.call("writeFile", JSONObject().put("filePath", "finfile://usr/a.txt").put("data", "hello"))
        bridge.call("appendFile", JSONObject().put("filePath", "finfile://usr/a.txt").put("data", " world"))
        assertEquals("hello world", read("finfile://usr/a.txt"))
        // A second writeFile replaces the whole content instead of appending, so only "again" is
        // read back.
        bridge.call("writeFile", JSONObject().put("filePath", "finfile://usr/a.txt").put("data", "again"))
        assertEquals("again", read("finfile://usr/a.txt"))
        // The digest is the SHA-1 of the current content as hex, so any change to the write above
        // changes the expected string.
        assertEquals("aaa4d5f872bec4294f62c580c9e7ba18717a455b",
            bridge.call("getFileInfo", JSONObject().put("filePath", "finfile://usr/a.txt").put("digestAlgorithm", "sha1")).getString("digest"))

        // With recursive set, the missing middle folder d1 is made along with d2.
        bridge.call("mkdir", JSONObject().put("dirPath", "finfile://usr/d1/d2").put("recursive", true))
        bridge.call("copyFile", JSONObject().put("srcPath", "finfile://usr/a.txt").put("destPath", "finfile://usr/d1/b.txt"))
        bridge.call("rename", JSONObject().put("oldPath", "finfile://usr/d1/b.txt").put("newPath", "finfile://usr/d1/c.txt"))
        // readdir order is not relied on: the names are sorted before comparing. They show that d1
        // holds the copied-then-renamed c.txt and the folder d2.
        assertEquals("[\"c.txt\",\"d2\"]", bridge.call("readdir", JSONObject().put("dirPath", "finfile://usr/d1"))
            .getJSONArray("data").let { a -> (0 until a.length()).map { a.getString(it) }.sorted() }.let { org.json.JSONArray(it).toString() })
        // c.txt is a copy of a.txt, so its size is 5, the byte count of "again".
        assertEquals(5, bridge.call("stat", JSONObject().put("path", "finfile://usr/d1/c.txt")).getJSONObject("stats").getInt("size"))
        bridge.call("unlink", JSONObject().put("filePath", "finfile://usr/d1/c.txt"))
        // A recursive rmdir removes d1 even though d2 is still inside it; access then fails and
        // names the path in its message.
        bridge.call("rmdir", JSONObject().put("dirPath", "finfile://usr/d1").put("recursive", true))
        assertEquals("access:fail no such file or directory finfile://usr/d1",
            bridge.call("access", JSONObject().put("path", "finfile://usr/d1")).getString("errMsg"))
    }

    @Test
    fun syncFormsAndFailMessages() {
        assertEquals("writeFileSync:ok", errMsg("writeFileSync", JSONObject().put("filePath", "finfile://usr/s.txt").put("data", "s")))
        assertEquals("s", bridge.sync("readFileSync", JSONObject().put("filePath", "finfile://usr/s.txt").put("encoding", "utf8")).getString("data"))
        // An absolute path outside finfile space is refused as permission denied, with "open" and
        // the path in the message.
        assertEquals("readFileSync:fail permission denied, open /data/x.txt",
            errMsg("readFileSync", JSONObject().put("filePath", "/data/x.txt")))
        // A finfile path that does not exist fails as no such file or directory.
        assertEquals("readFileSync:fail no such file or directory, open finfile://usr/none.txt",
            errMsg("readFileSync", JSONObject().put("filePath", "finfile://usr/none.txt")))
        // An unknown encoding name fails, and the message names that encoding.
        assertEquals("readFileSync:fail Unknown charset for encoding(bogus)",
            errMsg("readFileSync", JSONObject().put("filePath", "finfile://usr/s.txt").put("encoding", "bogus")))
        // a path that climbs out of the applet's folders
        assertEquals("writeFile:fail permission denied, open finfile://usr/../../x",
            bridge.call("writeFile", JSONObject().put("filePath", "finfile://usr/../../x").put("data", "x")).getString("errMsg"))
        assertEquals("readFile:fail permission denied, open finfile://usr/../../x",
            bridge.call("readFile", JSONObject().put("filePath", "finfile://usr/../../x")).getString("errMsg"))
    }

    @Test
    fun saveFileKeepsATempFileInTheStore() {
        val temp = File(bridge.activity.mAppConfig.getMiniAppTempPath(bridge.activity), "tmp_1.txt")
        temp.parentFile!!.mkdirs()
        temp.writeText("T")
        // saveFile answers a new savedFilePath, which getSavedFileList then lists first, with the
        // 1-byte size of "T".
        val saved = bridge.call("saveFile", JSONObject().put("tempFilePath", "finfile://tmp_1.txt")).getString("savedFilePath")
        val list = bridge.call("getSavedFileList").getJSONArray("fileList")
        assertEquals(saved, list.getJSONObject(0).getString("filePath"))
        assertEquals(1, list.getJSONObject(0).getInt("size"))
    }

    @Test
    fun unzipExtractsAZip() {
        val zip = File(bridge.activity.mAppConfig.getUserDataFileAbsolutePath(bridge.activity, "finfile://usr/z.zip"))
        zip.parentFile!!.mkdirs()
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("in/"))
            it.closeEntry()
            it.putNextEntry(ZipEntry("in/z.txt"))
            it.write("ZIP".toByteArray())
            it.closeEntry()
        }
        // Entries land under targetPath with their inner path kept, so in/z.txt becomes
        // out/in/z.txt.
        bridge.call("unzip", JSONObject().put("zipFilePath", "finfile://usr/z.zip").put("targetPath", "finfile://usr/out"))
        assertEquals("ZIP", read("finfile://usr/out/in/z.txt"))
    }

    @Test
    fun openWriteReadCloseOnADescriptor() {
        // Flag w+ opens the file for reading and writing; the answer's fd string is what the later
        // calls use.
        val fd = bridge.call("open", JSONObject().put("filePath", "finfile://usr/fd.txt").put("flag", "w+")).getString("fd")
        bridge.call("write", JSONObject().put("fd", fd).put("data", "FD").put("encoding", "utf8"))
        // Reads 2 bytes from position 0 into a 2-byte buffer; the answer carries them
        // base64-encoded.
        val read = bridge.call("read", JSONObject().put("fd", fd).put("arrayBufferLength", 2).put("length", 2).put("position", 0))
        assertEquals("RkQ=", read.getString("base64"))
        bridge.call("close", JSONObject().put("fd", fd))
        // After close the descriptor is no longer known, so fstat on it fails.
        assertEquals("fstat:fail bad file descriptor", bridge.call("fstat", JSONObject().put("fd", fd)).getString("errMsg"))
    }
}
