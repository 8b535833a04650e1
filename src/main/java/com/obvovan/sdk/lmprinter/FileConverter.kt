/*
 * Turns a list of input paths into a list of usable file paths by extracting zip-format pdz
 * archives into a working directory and passing pd3 and any other files through unchanged.
 * convertPDZtoPD3 walks the inputs in order and hands each one to unzipPDZFile. unzipPDZFile
 * checks that the file exists and what its extension is, then opens a ZipInputStream and writes
 * each entry as a file under workPath. Both methods collect Log entries in a local list and return
 * them in a Result, together with an ErrorCode and the description that Log.pickMainLog gives for
 * those logs. The first input that fails stops the loop and drops the paths gathered so far, but
 * the logs from it and from earlier inputs are kept.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.Logging
import java.io.File
import java.io.IOException

class FileConverter {
    /**
     * Each code is offset from BaseID so the codes occupy their own numeric range; for example,
     * IOError has id 3 + 30200 = 30203.
     */
    enum class ErrorCode(val id: Int) {
        NoError(0 + BaseID),
        FileNotFound(1 + BaseID),
        UnexpectedFileFormat(2 + BaseID),
        IOError(3 + BaseID)
    }

    /**
     * filePaths is empty in every result whose errorCode is not NoError, and errorDescription is
     * whatever Log.pickMainLog returns for logs, which may be null.
     */
    data class Result(val filePaths: List<String>, val errorCode: ErrorCode, val logs: List<Log>, val errorDescription: String?)

    companion object {
        private const val BaseID = 30200

        fun getBaseID(): Int {
            return BaseID
        }

        /**
         * The extension checks ignore case, so a.PD3 and b.Pdz take the same branches as
         * lower-case names, and only the pdz branch touches outputDir.
         */
        private fun unzipPDZFile(pdzFile: File, workPath: String, logCause: String): Result {
            val outputDir = File(workPath)
            val logs: MutableList<Log> = ArrayList()
            val unzippedFilePaths: MutableList<String> = ArrayList()

            // input parameter check : the file exists?
            if (!pdzFile.exists()) {

                // error: file not found
                val log = Logging.makeLocalLog(Log.Level.Error, "File not found: ${pdzFile.path}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                logs.add(log)
                return Result(ArrayList(), ErrorCode.FileNotFound, logs, Log.pickMainLog(logs)?.errorDescription)
            }

            // already a pd3 file
            if (pdzFile.extension.equals("pd3", true)) {

                // special case : do not convert. do not treat as error
                val log = Logging.makeLocalLog(Log.Level.Notice, "Do not convert: ${pdzFile.path}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                logs.add(log)
                // A pd3 input comes back as a one-path result with NoError, so callers can mix pd3
                // and pdz inputs in one list.
                return Result(listOf(pdzFile.path), ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
            }

            // is not the file-type required by pdz: pdz
            if (!pdzFile.extension.equals("pdz", true)) {

                // not pdz : do not convert. do not treat as error
                val log = Logging.makeLocalLog(Log.Level.Warning, "Not a pdz file: ${pdzFile.path}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                logs.add(log)
                // Any other extension is also handed back as-is with NoError, only with a
                // Warning-level log instead of a Notice.
                return Result(listOf(pdzFile.path), ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
            }

            // decompress file to output dir.
            var zipInputStream: java.util.zip.ZipInputStream? = null
            try {

                // check designated dir
                try {
                    // create dir
                    if (!outputDir.exists() && !outputDir.mkdirs()) {
                        // mkdirs also creates missing parent directories, so failure here means
                        // the directory still could not be created.
                        val log = Logging.makeLocalLog(Log.Level.Error, "Fail to make dir: ${outputDir.path}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                        logs.add(log)
                        return Result(ArrayList(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
                    }
                } catch (e: SecurityException) {
                    val log = Logging.makeLocalLog(Log.Level.Error, "Fail to make dir: ${outputDir.path} : ${e.message}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                    logs.add(log)
                    return Result(ArrayList(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
                }

                // The stream is opened only after the directory check, and the finally block
                // closes it on every exit from this try; on the early returns it is still null,
                // and the safe call skips the close.
                zipInputStream = java.util.zip.ZipInputStream(
                    java.io.BufferedInputStream(
                        java.io.FileInputStream(pdzFile)
                    )
                )

                var entry: java.util.zip.ZipEntry? = zipInputStream.nextEntry

                while (entry != null) {
                    // Canonical paths resolve ".." segments, and the separator appended below
                    // stops a sibling such as /work2 from passing as inside /work.
                    val destDirCanonicalPath = outputDir.canonicalPath
                    val entryFile = File(workPath, entry.name)
                    val entryFileCanonicalPath = entryFile.canonicalPath
                    // the entry must resolve to a location inside the output dir
                    if (!entryFileCanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
                        // An entry named ../x resolves outside outputDir and ends extraction here;
                        // this is not an IOException, so it is not caught below and leaves the
                        // method once the finally block has closed the stream.
                        throw Exception(String.format("Found Zip Path Traversal Vulnerability with %s", entryFileCanonicalPath))
                    }

                    // FileOutputStream throws FileNotFoundException, which is an IOException
                    // handled below, when the parent directory of this path does not exist.
                    val outFileName = "$workPath/${entry.name}"
                    val outputStream = java.io.BufferedOutputStream(
                        java.io.FileOutputStream(outFileName)
                    )

                    // use closes the output file even if reading throws; bytes are copied one at a
                    // time, and read returns -1 at the end of the current entry, not at the end of
                    // the archive.
                    outputStream.use {
                        while (true) {
                            val data = zipInputStream.read()
                            if (data == -1) break
                            outputStream.write(data)
                        }
                    }

                    // closeEntry moves the stream past the current entry so that nextEntry can
                    // read the next header.
                    zipInputStream.closeEntry()

                    // Paths are recorded in archive order, and only after the entry has been fully
                    // written.
                    unzippedFilePaths.add(outFileName)

                    entry = zipInputStream.nextEntry
                }
            } catch (e: IOException) {
                // Any IOException while reading or writing drops the paths extracted so far from
                // the result, though the files already written remain in workPath.
                val log = Logging.makeLocalLog(Log.Level.Error, "IOError : ${e.message}", ErrorCode.FileNotFound.id, logCause, Logging.getCurrentFileName(), Logging.getCurrentLine())
                logs.add(log)
                return Result(ArrayList(), ErrorCode.IOError, logs, Log.pickMainLog(logs)?.errorDescription)
            } finally {
                zipInputStream?.close()
            }

            // return result
            return Result(unzippedFilePaths, ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
        }

        /**
         * convert PDZ to PD3 file(s)
         * @param pdzFilePaths list of pdz and/or pd3 files path.
         *                      files that are not pdz are passed through unchanged. (not treat as error)
         * @param workPath path to working directory which stores temporary file
         * @return list of files. this contains passed-through input file paths and extracted files
         */
        fun convertPDZtoPD3(pdzFilePaths: List<String>, workPath: String): Result {
            // Logs from every input processed so far are gathered here, so a failure result still
            // carries the notices from earlier inputs.
            val allExtractedFilePaths = mutableListOf<String>()
            val logs: MutableList<Log> = ArrayList()

            // The return inside forEach leaves convertPDZtoPD3 itself because forEach is inline;
            // for example, inputs [a.pd3, missing b.pdz] give FileNotFound, empty filePaths and
            // both logs.
            pdzFilePaths.forEach { pdzFilePath ->
                val file = File(pdzFilePath)

                // execute decompression
                val resultDecompression = unzipPDZFile(file, workPath, Logging.getCurrentMethodName())
                logs.addAll(resultDecompression.logs)

                // if error, return with error
                if (resultDecompression.errorCode != ErrorCode.NoError) return Result(ArrayList(), resultDecompression.errorCode, logs, Log.pickMainLog(logs)?.errorDescription)

                // OK: to next step
                allExtractedFilePaths.addAll(resultDecompression.filePaths)
            }

            // An empty input list reaches this line directly and gives NoError with no paths and
            // no logs.
            return Result(allExtractedFilePaths, ErrorCode.NoError, logs, Log.pickMainLog(logs)?.errorDescription)
        }
    }
}
