/*
 * Presents a zip archive as a Space. open creates the ZipFile, entries wrap its ZipEntry objects,
 * and close releases it and returns the space to the unopened state. Entries have no backing File;
 * they use the archive path plus the entry name as both key and string, and they report the
 * archive's own modification time. Reads and scans throw IOException unless the space is open.
 */
package com.miretra.util.space;

import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipSpace implements Space {

    private class ZipEntry2 implements Entry {

        final ZipEntry entry;

        ZipEntry2(ZipEntry entry) {
            this.entry = entry;
        }

        public Space getSpace() {
            return ZipSpace.this;
        }

        public String getName() {
            return entry.getName();
        }

        public String toString() {
            // Backslashes become forward slashes, so lib\a.jar with entry x/y.class gives a key
            // ending lib/a.jar/x/y.class.
            return (file.getAbsolutePath() + "/" + getName()).replace('\\', '/');
        }

        public Object getKey() {
            return toString();
        }

        public File getFile() {
            return null;
        }

        public long lastModified() {
            // Every entry reports the archive file's time, not its own zip entry time.
            return file.lastModified();
        }

    }

    // -----------------------------------------------
    private final File file;
    private ZipFile zip;

    public ZipSpace(File file) throws IOException {
        // The file must exist and be a regular file. It is not opened until open is called.
        if ((file == null) || !file.exists() || !file.isFile())
            throw new FileNotFoundException(String.valueOf(file));
        this.file = file;
    }

    public String toString() {
        return file.getAbsolutePath();
    }

    public boolean isOpen() {
        return zip != null;
    }

    private void checkOpen() throws IOException {
        if (!isOpen())
            throw new IOException("IllegalState: ZipSpace is not open");
    }

    public void open() throws IOException {
        zip = new ZipFile(file);
    }

    public void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
            }

            // Clearing the field makes isOpen false, so later reads and scans fail the open check.
            zip = null;
        }
    }

    public Entry getEntry(String path) {
        // Requires a prior open, because zip is used directly here.
        final ZipEntry entry = zip.getEntry(path);
        return (entry == null) ? null : new ZipEntry2(entry);
    }

    public InputStream getInputStream(Entry entry) throws IOException {
        checkOpen();
        // The cast means only entries made by a ZipSpace are accepted.
        ZipEntry2 entry2 = (ZipEntry2) entry;
        return zip.getInputStream(entry2.entry);
    }

    public void scan(EntryVisitor ev, boolean isSorted) throws IOException {
        checkOpen();

        // get the entries -- are they sorted?
        Enumeration en = zip.entries();
        // A sorted scan is not carried out. Entries come in the archive's enumeration order, and
        // the request is only logged.
        if (isSorted)
            HeadwayLogger.info("Errr, ZipSpace does not currently support sorted scans");

        while (en.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) en.nextElement();
            // Every archive entry is visited, including any directory entries the archive lists.
            ev.visit(new ZipEntry2(entry));
        }
    }

}
