@file:JvmName("Utils")

package com.drabetec.utils

import android.content.Context
import org.apache.commons.io.FileUtils
import org.apache.commons.io.HexDump
import org.apache.commons.io.IOUtils
import valderex.com.au.utils.GlobalConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Log tag: the simple name of the receiver's class.
 */
val Any.TAG: String
    get() = javaClass.simpleName

/**
 * Two lower-case hex digits per byte, no separators; e.g. [0x0A, 0xFF] gives "0aff".
 */
fun ByteArray.toHexString(): String = joinToString("") { String.format("%02x", it) }

/**
 * Multi-byte reads use the buffer's byte order; the callers set it to little-endian.
 */
val ByteBuffer.uint8: Int
    get() = get().toInt() and 0xFF

/**
 * Reads two bytes and masks off the sign extension, giving 0..65535.
 */
val ByteBuffer.uint16: Int
    get() = short.toInt() and 0xFFFF

/**
 * Signed, giving -32768..32767.
 */
val ByteBuffer.int16: Int
    get() = short.toInt()

/**
 * Returned as a Long, since an Int would go negative above 0x7FFFFFFF; the range is 0..4294967295.
 */
val ByteBuffer.uint32: Long
    get() = int.toLong() and 0xFFFFFFFFL

fun Byte.toUInt8(): Int = toInt() and 0xFF

/**
 * Any non-zero value is true.
 */
fun Int.toBoolean(): Boolean = this != 0

/**
 * Writers: little-endian, keeping only the low bits of the value.
 */
fun ByteArrayOutputStream.writeUInt8(value: Int) = write(value and 0xFF)

/**
 * Low byte first: 0x1234 writes 0x34 then 0x12. Bits above 16 are dropped.
 */
fun ByteArrayOutputStream.writeUInt16(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

/**
 * Writes the same bytes as the unsigned form: -2 writes 0xFE, 0xFF in two's complement.
 */
fun ByteArrayOutputStream.writeInt16(value: Int) = writeUInt16(value)

fun ByteArrayOutputStream.writeUInt32(value: Long) {
    // Low byte first. Only the low 32 bits of the Long are written.
    for (i in 0 until 4) write((value shr (8 * i)).toInt() and 0xFF)
}

fun ByteArrayOutputStream.writeLong(value: Long) {
    for (i in 0 until 8) write((value shr (8 * i)).toInt() and 0xFF)
}

fun ByteArrayOutputStream.writeBoolean(value: Boolean) = write(if (value) 1 else 0)

/**
 * CRC-8 (polynomial 0x07, initial value 0, no reflection), in 0..255.
 */
fun crc8(data: ByteArray): Int {
    var crc = 0
    for (b in data) {
        crc = crc xor (b.toInt() and 0xFF)
        for (i in 0 until 8) {
            // Shifts left and XORs the polynomial when the top bit was set. The mask keeps crc in
            // 0..255.
            crc = if ((crc and 0x80) != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF
        }
    }
    // Empty data gives 0.
    return crc
}

/**
 * A version "major.minor[.patch]" (patch defaults to 0). versionCode = major * 1000000 + minor *
 * 10000 + patch.
 */
data class VersionInfo(val major: Int, val minor: Int, val patch: Int) {
    /**
     * For example, 1.2.3 gives 1020003. Codes sort like versions only while minor < 100 and patch
     * < 10000.
     */
    val versionCode: Int
        get() = major * 1000000 + minor * 10000 + patch
}

/**
 * Parses the first "major.minor[.patch]" in the text, e.g. "1.2.3" or "v1.2.3-beta". Text without
 * one throws IllegalArgumentException.
 */
fun getVersion(version: String): VersionInfo {
    // Only the first match counts: "build 2.10 v1.3" gives 2.10.0. Digits too long for an Int
    // throw NumberFormatException.
    val match = Regex("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").find(version)
        ?: throw IllegalArgumentException("Invalid version: $version")
    val (major, minor, patch) = match.destructured
    // An unmatched optional group destructures as an empty string, hence the 0.
    return VersionInfo(major.toInt(), minor.toInt(), if (patch.isEmpty()) 0 else patch.toInt())
}

/**
 * Reads through SettingsKey.getBool, so ALLOW_MOBILE_DATA_BOOL comes back inverted.
 */
fun Context.getBool(key: GlobalConfig.SettingsKey): Boolean = key.getBool(this)

/**
 * Deletes a file, or a directory with everything in it. True when nothing is left.
 */
fun delete(file: File): Boolean = file.deleteRecursively()

/**
 * MD5 of the file's content as 32 lower-case hex digits.
 */
fun File.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    inputStream().use { input ->
        val buffer = ByteArray(8192)
        // read returns -1 only at end of stream.
        var read = input.read(buffer)
        while (read != -1) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    // The 16-byte digest gives 32 hex digits.
    return digest.digest().toHexString()
}

/**
 * Extracts the zip file into outputDir, creating the folders it needs.
 */
@Throws(IOException::class)
fun File.unzip(outputDir: File) {
    ZipFile(this).use { zip ->
        val canonicalOutputDir = outputDir.canonicalFile
        for (entry in zip.entries()) {
            // Entry names may hold ".." or absolute parts, so the check below resolves them before
            // anything is written.
            val outputFile = File(outputDir, entry.name)
            // A rejected entry throws at once, and entries extracted before it stay on disk.
            if (!isInsideDirectory(outputFile, canonicalOutputDir)) {
                throw IOException("Entry outside output folder: ${entry.name}")
            }
            if (entry.isDirectory) {
                outputFile.mkdirs()
            } else {
                // Zips need not list folder entries, so every file entry also creates its own
                // parent.
                outputFile.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outputFile).use { output -> input.copyTo(output) }
                }
            }
        }
    }
}

/**
 * True when the file's canonical path is the directory or lies inside it, as for zip entries.
 */
internal fun isInsideDirectory(file: File, canonicalDir: File): Boolean {
    // The canonical form resolves ".." and symlinks, so "out/../x" is tested as "x".
    val canonicalFile = file.canonicalFile
    if (canonicalFile == canonicalDir) return true
    val dirPath = canonicalDir.path
    // A trailing separator is added so that "/a/firmware2" is not accepted as lying inside
    // "/a/firmware".
    val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
    // For example, the dir /a/firmware gives the prefix /a/firmware/, which /a/firmware/x.bin
    // matches.
    return canonicalFile.path.startsWith(prefix)
}

/**
 * Writes the bytes to the file, creating its folder. False when the write fails.
 */
fun ByteArray.write(file: File): Boolean {
    return try {
        FileUtils.writeByteArrayToFile(file, this)
        true
    } catch (e: IOException) {
        // Only IOException becomes false; other exceptions still propagate.
        false
    }
}

/**
 * The stream's content as UTF-8 text; null for a null stream.
 */
@Throws(IOException::class)
fun toString(input: InputStream?): String? = input?.let { IOUtils.toString(it, StandardCharsets.UTF_8) }

/**
 * The last segment of a path: "/activities/2023_07/r1.rde" gives "r1.rde".
 */
fun String.getFilename(): String = substringAfterLast('/')

/**
 * Writes a hex dump of the file's content (offset, 16 bytes per line, characters) to the writer.
 */
@Throws(IOException::class)
fun hexDump(writer: PrintWriter, file: File) {
    val data = FileUtils.readFileToByteArray(file)
    // HexDump.dump throws for offset 0 of an empty array, so an empty file prints nothing.
    if (data.isNotEmpty()) {
        val out = ByteArrayOutputStream()
        HexDump.dump(data, 0, out, 0)
        writer.print(out.toString())
    }
    // Flushed even when the file is empty.
    writer.flush()
}
