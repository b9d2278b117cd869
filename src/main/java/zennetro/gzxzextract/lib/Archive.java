/*
 * Extracts archives and writes new ones with Java libraries, while speaking in int result codes
 * and callback calls. extractArchive reads the head of the file once and picks 7z, rar or iso by
 * signature; everything else goes to stream detection. Each extractor first sums a byte total for
 * a Progress, then writes its entries under the output folder through one shared write helper and
 * reports each finished entry. createArchive flattens the chosen files and folders into a list of
 * entry names and paths, and one of three writers (7z, zip, xz) turns that list into the archive.
 * Failures travel as exceptions inside and become result codes only in the two public methods.
 */
package zennetro.gzxzextract.lib;

import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileEntry;
import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileSystem;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

import zennetro.gzxzextract.filesview.compressing.CompressFormat;
import zennetro.gzxzextract.utils.Utils;

/**
 * The archive engine. It keeps the calls of a native 7-Zip binding (int results, JNI-style
 * callbacks) and does the work in Java: commons-compress and xz for 7z, zip, tar and the single
 * stream formats, zip4j for encrypted zip, junrar for rar and java-iso-tools for iso. No Java
 * reader for dmg is at hand, so a dmg is reported as an archive that can't be opened.
 * Results: 0 on success, RESULT_CANT_OPEN when the file is no archive it can read, RESULT_ERROR
 * when extracting or creating failed.
 */
public class Archive {
    /**
     * extractArchive returns these and also passes them to extractResult; createArchive returns
     * only RESULT_OK or RESULT_ERROR.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANT_OPEN = 1;
    public static final int RESULT_ERROR = 2;

    /** The 7z signature; ISO 9660 keeps its "CD001" at 0x8001. */
    private static final byte[] SEVEN_Z = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};
    private static final byte[] RAR = {'R', 'a', 'r', '!', 0x1A, 0x07};
    private static final byte[] ISO = {'C', 'D', '0', '0', '1'};
    /**
     * ISO_OFFSET plus ISO.length sets how much readHead reads: 0x8001 + 5 = 32769 + 5 = 32774
     * bytes.
     */
    private static final int ISO_OFFSET = 0x8001;
    /**
     * 64 KiB, used both as the copy buffer in write and as the read buffer over the archive in
     * extractStream.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Thrown where the archive itself can't be opened, as opposed to failing while extracting. */
    private static class CantOpenException extends IOException {
        CantOpenException(String message) {
            super(message);
        }
    }

    public int extractArchive(String archivePath, String outPath, ExtractCallback callback) {
        // A null callback is replaced with the simple callback from Utils, so every later cb call
        // goes ahead without null checks.
        ExtractCallback cb = callback != null ? callback : Utils.INSTANCE.getSimpleCallback();
        File archive = new File(archivePath);
        File out = new File(outPath);
        // beforeOpen comes before any file access, so it is called even for a path that turns out
        // to be missing.
        cb.beforeOpen(archivePath);
        try {
            // A missing path or a folder already fails here, as CantOpenException.
            byte[] head = readHead(archive);
            if (startsWith(head, 0, SEVEN_Z)) {
                extract7z(archive, out, cb);
            } else if (startsWith(head, 0, RAR)) {
                extractRar(archive, out, cb);
            } else if (startsWith(head, ISO_OFFSET, ISO)) {
                extractIso(archive, out, cb);
            } else {
                // Anything without one of the three signatures, zip and tar included, is left to
                // commons-compress detection, which can still throw CantOpenException.
                extractStream(archive, head, out, cb);
            }
        } catch (CantOpenException e) {
            // Caught ahead of Exception because CantOpenException is an IOException; only this
            // path calls openResult and returns RESULT_CANT_OPEN.
            cb.openResult(archivePath, RESULT_CANT_OPEN, false);
            cb.extractResult(RESULT_CANT_OPEN);
            return RESULT_CANT_OPEN;
        } catch (Exception e) {
            // Any other failure, a refused or wrong password included, is reported as text and
            // counts as RESULT_ERROR; entries written before it stay on disk.
            cb.messageError(e.getMessage() != null ? e.getMessage() : e.toString());
            cb.extractResult(RESULT_ERROR);
            return RESULT_ERROR;
        }
        // On each path extractResult is called once, with the same code that is returned.
        cb.extractResult(RESULT_OK);
        return RESULT_OK;
    }

    private static byte[] readHead(File archive) throws CantOpenException {
        if (!archive.isFile()) throw new CantOpenException("Not a file: " + archive);
        try (InputStream in = new FileInputStream(archive)) {
            // readNBytes stops at end of file, so a small file gives a shorter head rather than an
            // error.
            return in.readNBytes(ISO_OFFSET + ISO.length);
        } catch (IOException e) {
            throw new CantOpenException(e.getMessage());
        }
    }

    private static boolean startsWith(byte[] head, int offset, byte[] signature) {
        // The length check guards the range compare: a 10-byte head tested at offset 0x8001 gives
        // false before Arrays.equals runs.
        return head.length >= offset + signature.length
                && Arrays.equals(head, offset, offset + signature.length, signature, 0, signature.length);
    }

    private static char[] askPassword(ExtractCallback cb, File archive) throws IOException {
        String password = cb.cryptoGetTextPassword(archive.getPath());
        // Null or empty means no password; the IOException ends extraction as RESULT_ERROR, not
        // RESULT_CANT_OPEN.
        if (password == null || password.isEmpty()) throw new IOException("No password given");
        return password.toCharArray();
    }

    private static void extract7z(File archive, File out, ExtractCallback cb) throws IOException {
        // The first pass opens without a password; the loop reopens the file at most once more,
        // with the password asked for after PasswordRequiredException.
        char[] password = null;
        while (true) {
            try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).setPassword(password).get()) {
                long total = 0;
                // Sizes are summed from the entry list before any data is read, so Progress has
                // its total up front.
                for (SevenZArchiveEntry entry : sevenZ.getEntries()) total += entry.getSize();
                Progress progress = new Progress(cb, total);
                SevenZArchiveEntry entry;
                long count = 0;
                while ((entry = sevenZ.getNextEntry()) != null) {
                    write(out, entry.getName(), entry.isDirectory(),
                            entry.hasStream() ? sevenZ.getInputStream(entry) : null, progress);
                    cb.setOperationResult(0, ++count, password != null);
                }
                return;
            } catch (PasswordRequiredException e) {
                // A second PasswordRequiredException, with a password already given, is rethrown
                // instead of asking again; this is what ends the loop.
                if (password != null) throw e;
                password = askPassword(cb, archive);
            } catch (IOException | RuntimeException e) {
                // Without a password the error passes on unchanged; with one, it is wrapped with a
                // message naming a wrong password or a damaged archive.
                if (password == null) throw e;
                throw new IOException("Wrong password or damaged archive: " + e.getMessage(), e);
            }
        }
    }

    private static void extractRar(File archive, File out, ExtractCallback cb) throws Exception {
        com.github.junrar.Archive rar;
        try {
            // Only a failure to open the rar counts as RESULT_CANT_OPEN; failures while extracting
            // below give RESULT_ERROR.
            rar = new com.github.junrar.Archive(archive);
        } catch (Exception e) {
            throw new CantOpenException(e.getMessage());
        }
        try (com.github.junrar.Archive opened = rar) {
            long total = 0;
            for (com.github.junrar.rarfile.FileHeader header : opened.getFileHeaders()) {
                // The full unpack sizes of all headers, folders included, make the total.
                total += header.getFullUnpackSize();
            }
            Progress progress = new Progress(cb, total);
            long count = 0;
            for (com.github.junrar.rarfile.FileHeader header : opened.getFileHeaders()) {
                // Backslash separators become '/', so File(out, name) builds subfolders from them.
                String name = header.getFileName().replace('\\', '/');
                write(out, name, header.isDirectory(),
                        header.isDirectory() ? null : opened.getInputStream(header), progress);
                // The encrypted flag comes from each header; no password is asked for here.
                cb.setOperationResult(0, ++count, header.isEncrypted());
            }
        }
    }

    private static void extractIso(File archive, File out, ExtractCallback cb) throws IOException {
        Iso9660FileSystem iso;
        try {
            iso = new Iso9660FileSystem(archive, true);
        } catch (IOException e) {
            throw new CantOpenException(e.getMessage());
        }
        try {
            List<Iso9660FileEntry> entries = new ArrayList<>();
            long total = 0;
            // Entries are collected first so the total is known before the first write; folders
            // add nothing to it.
            for (Iso9660FileEntry entry : iso) {
                if (entry.getPath().isEmpty()) continue; // the root folder
                entries.add(entry);
                if (!entry.isDirectory()) total += entry.getSize();
            }
            Progress progress = new Progress(cb, total);
            long count = 0;
            for (Iso9660FileEntry entry : entries) {
                write(out, entry.getPath(), entry.isDirectory(),
                        entry.isDirectory() ? null : iso.getInputStream(entry), progress);
                cb.setOperationResult(0, ++count, false);
            }
        } finally {
            // Closed in finally, so the image is released even when a write fails.
            iso.close();
        }
    }

    /** Archives read as one stream (zip, tar, cpio, ar, ...) and single compressed streams. */
    private static void extractStream(File archive, byte[] head, File out, ExtractCallback cb)
            throws Exception {
        String archiveFormat = null;
        String compressorFormat = null;
        try {
            // Only the head bytes are probed; an archive format is tried first and wins over a
            // compressor format.
            archiveFormat = ArchiveStreamFactory.detect(new ByteArrayInputStream(head));
        } catch (ArchiveException notAnArchive) {
            try {
                compressorFormat = CompressorStreamFactory.detect(new ByteArrayInputStream(head));
            } catch (CompressorException notCompressed) {
                // Neither factory recognizes the head, so the file counts as no archive this code
                // can read.
                throw new CantOpenException("Unknown format: " + archive.getName());
            }
        }
        // Encrypted zips go to zip4j, which takes a password; when isEncryptedZip hits an
        // IOException it gives false, leaving the zip to commons-compress.
        if (ArchiveStreamFactory.ZIP.equals(archiveFormat) && isEncryptedZip(archive)) {
            extractEncryptedZip(archive, out, cb);
            return;
        }
        // Here the total is the archive's own size, because entry sizes in a stream come only as
        // it is read; progress tracks archive bytes pulled through CountingInputStream, running
        // ahead of the decoded output by up to one buffer.
        Progress progress = new Progress(cb, archive.length());
        InputStream counted = new BufferedInputStream(new CountingInputStream(new FileInputStream(archive), progress), BUFFER_SIZE);
        if (archiveFormat != null) {
            ArchiveInputStream<?> in;
            try {
                in = new ArchiveStreamFactory().createArchiveInputStream(archiveFormat, counted);
            } catch (ArchiveException e) {
                // Closed by hand because no try-with-resources owns the stream yet.
                counted.close();
                throw new CantOpenException(e.getMessage());
            }
            try (ArchiveInputStream<?> entries = in) {
                ArchiveEntry entry;
                long count = 0;
                while ((entry = entries.getNextEntry()) != null) {
                    // An entry the stream can't decode fails the whole extraction rather than
                    // being written.
                    if (!entries.canReadEntryData(entry)) {
                        throw new IOException("Unsupported entry: " + entry.getName());
                    }
                    // The archive stream itself is passed, as it yields only the current entry's
                    // data; write never closes it, and progress is null because
                    // CountingInputStream already counts these bytes.
                    write(out, entry.getName(), entry.isDirectory(), entries, null);
                    cb.setOperationResult(0, ++count, false);
                }
            }
        } else {
            InputStream in;
            try {
                in = new CompressorStreamFactory(true).createCompressorInputStream(compressorFormat, counted);
            } catch (CompressorException e) {
                counted.close();
                throw new CantOpenException(e.getMessage());
            }
            // One stream, one file: the archive's name less its last extension (a.tar.gz gives a.tar).
            String name = archive.getName();
            int dot = name.lastIndexOf('.');
            try (InputStream single = in) {
                // A dot at index 0, as in ".gz", keeps the whole name, so the output name is never
                // empty.
                write(out, dot > 0 ? name.substring(0, dot) : name, false, single, null);
            }
            // A single stream holds one entry, so the count here is 1.
            cb.setOperationResult(0, 1, false);
        }
    }

    private static boolean isEncryptedZip(File archive) {
        try (ZipFile zip = new ZipFile(archive)) {
            return zip.isEncrypted();
        } catch (IOException e) {
            // An unreadable file gives false, and the zip is then read as an unencrypted stream.
            return false;
        }
    }

    private static void extractEncryptedZip(File archive, File out, ExtractCallback cb) throws IOException {
        // The password is asked for before opening, so an empty answer stops extraction before any
        // file is written.
        try (ZipFile zip = new ZipFile(archive, askPassword(cb, archive))) {
            List<FileHeader> headers = zip.getFileHeaders();
            long total = 0;
            // Uncompressed sizes from the headers make the total; each entry's stream is closed
            // right after its write.
            for (FileHeader header : headers) total += header.getUncompressedSize();
            Progress progress = new Progress(cb, total);
            long count = 0;
            for (FileHeader header : headers) {
                if (header.isDirectory()) {
                    write(out, header.getFileName(), true, null, progress);
                } else {
                    try (InputStream in = zip.getInputStream(header)) {
                        write(out, header.getFileName(), false, in, progress);
                    }
                }
                // The flag is taken per header, since a zip can mix encrypted and plain entries.
                cb.setOperationResult(0, ++count, header.isEncrypted());
            }
        }
    }

    /** Writes one entry under out; progress counts the bytes written, when given. */
    private static void write(File out, String name, boolean isDirectory, InputStream in, Progress progress)
            throws IOException {
        // name may hold '/'-separated folders, which are created below as needed.
        File target = new File(out, name);
        if (isDirectory) {
            // An existing folder is accepted; mkdirs also creates any missing parents.
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Can't create " + target);
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        // FileOutputStream truncates an existing file, so a later entry with the same name
        // replaces an earlier one, and the file is created even when in is null, leaving it empty.
        try (OutputStream os = new FileOutputStream(target)) {
            if (in == null) return;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                if (progress != null) progress.add(read);
            }
        }
    }

    /** Reports bytes so far against the total given at the start. */
    private static class Progress {
        private final ExtractCallback cb;
        private long done;

        Progress(ExtractCallback cb, long total) {
            this.cb = cb;
            // setTotal is sent at construction, so the callback sees the total before any
            // setCompleted.
            cb.setTotal(total);
        }

        void add(long bytes) {
            // done is a running sum: adds of 400 and then 600 against a total of 1000 report 400,
            // then 1000.
            done += bytes;
            cb.setCompleted(done);
        }
    }

    /** Counts the archive's bytes as they are read, for formats whose entry sizes come late. */
    private static class CountingInputStream extends FilterInputStream {
        private final Progress progress;

        CountingInputStream(InputStream in, Progress progress) {
            super(in);
            this.progress = progress;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // End of stream (-1) adds nothing to the count.
            if (b != -1) progress.add(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // FilterInputStream.read(byte[]) delegates to this method, so bulk reads are counted
            // once; results of 0 or -1 add nothing.
            int read = super.read(b, off, len);
            if (read > 0) progress.add(read);
            return read;
        }
    }

    /**
     * Writes archivePath in the format formatIndexOut names (the CompressFormat ids), holding each
     * of files with its contents, named relative to its parent folder. level is 7-Zip's 0 to 9.
     * The other parameters keep the native call's shape; only methodParams and dictionarySize
     * shape the 7z and xz output here.
     */
    public int createArchive(String archivePath, String[] files, int numFiles, int level, int dictionarySize,
                             int numThreads, boolean solidArchives, boolean methodLZMA,
                             long methodLZMA2ChunkSize, String methodParams, String password,
                             int formatIndexOut, boolean crcHide, boolean encryptHide, String ramSize,
                             boolean addVolume, UpdateCallback updateCallback) {
        File archive = new File(archivePath);
        try {
            List<String[]> entries = new ArrayList<>(); // {entry name, file path}
            // Only the first numFiles of files are read; a missing one aborts before any archive
            // is written.
            for (int i = 0; i < numFiles; i++) {
                File item = new File(files[i]);
                if (!item.exists()) throw new IOException("No such file: " + item);
                collect(item, item.getName(), entries);
            }
            // The count covers folders and every nested file, not just numFiles: one folder
            // holding two files counts 3.
            updateCallback.setNumFiles(entries.size());
            if (formatIndexOut == CompressFormat.SEVEN_ZIP.getId()) {
                create7z(archive, entries, level, dictionarySize, updateCallback);
            } else if (formatIndexOut == CompressFormat.ZIP.getId()) {
                createZip(archive, entries, level, updateCallback);
            } else if (formatIndexOut == CompressFormat.XZ.getId()) {
                createXz(archive, entries, level, dictionarySize, updateCallback);
            } else {
                throw new IOException("Unsupported archive format: " + formatIndexOut);
            }
            return RESULT_OK;
        } catch (Exception e) {
            // The output file is deleted on any failure, whatever had been written to it.
            archive.delete();
            updateCallback.addErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            return RESULT_ERROR;
        }
    }

    private static void collect(File file, String name, List<String[]> entries) {
        // Pre-order: a folder's entry comes before its contents. A folder d holding sub/b.txt and
        // a.txt yields d/, d/a.txt, d/sub/, d/sub/b.txt.
        entries.add(new String[]{file.isDirectory() ? name + "/" : name, file.getPath()});
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion there.
        if (children == null) return;
        // Sorting makes the entry order the same from run to run.
        Arrays.sort(children);
        for (File child : children) collect(child, name + "/" + child.getName(), entries);
    }

    private static LZMA2Options lzmaOptions(int level, int dictionarySize) throws IOException {
        // The level is clamped to the presets 0 to 9: 12 becomes 9 and -1 becomes 0.
        LZMA2Options options = new LZMA2Options(Math.max(0, Math.min(level, 9)));
        // Zero or a negative value keeps the preset's dictionary size.
        if (dictionarySize > 0) options.setDictSize(dictionarySize);
        return options;
    }

    private static void create7z(File archive, List<String[]> entries, int level, int dictionarySize,
                                 UpdateCallback cb) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            // Level 0 stores the data as is (COPY); any other level uses LZMA with the clamped
            // preset.
            out.setContentMethods(Collections.singletonList(level == 0
                    ? new SevenZMethodConfiguration(SevenZMethod.COPY)
                    : new SevenZMethodConfiguration(SevenZMethod.LZMA, lzmaOptions(level, dictionarySize))));
            for (String[] entry : entries) {
                // getStream tells the callback which entry is being added, before its data is
                // written.
                cb.getStream(entry[0], false);
                File file = new File(entry[1]);
                out.putArchiveEntry(out.createArchiveEntry(file, entry[0]));
                // Folder entries carry only their name, no data.
                if (file.isFile()) out.write(file.toPath());
                out.closeArchiveEntry();
            }
            out.finish();
        }
    }

    private static void createZip(File archive, List<String[]> entries, int level, UpdateCallback cb)
            throws IOException {
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive)) {
            // Level 0 stores entries as they are; other levels deflate at the clamped level.
            out.setMethod(level == 0 ? ZipEntry.STORED : ZipEntry.DEFLATED);
            out.setLevel(Math.max(0, Math.min(level, 9)));
            for (String[] entry : entries) {
                cb.getStream(entry[0], false);
                File file = new File(entry[1]);
                ZipArchiveEntry zipEntry = out.createArchiveEntry(file, entry[0]);
                out.putArchiveEntry(zipEntry);
                if (file.isFile()) Files.copy(file.toPath(), out);
                out.closeArchiveEntry();
            }
            out.finish();
        }
    }

    private static void createXz(File archive, List<String[]> entries, int level, int dictionarySize,
                                 UpdateCallback cb) throws IOException {
        // A single folder fails too, because collect lists it with a trailing '/', and that path
        // is not a regular file.
        if (entries.size() != 1 || !new File(entries.get(0)[1]).isFile()) {
            throw new IOException("xz holds exactly one file");
        }
        cb.getStream(entries.get(0)[0], false);
        try (OutputStream out = new XZOutputStream(new FileOutputStream(archive), lzmaOptions(level, dictionarySize))) {
            // Only the file's bytes go into the xz stream; its name is not kept.
            Files.copy(new File(entries.get(0)[1]).toPath(), out);
        }
    }
}
