/*
 * Hashes a DownFile's partial tmp file or its final file by streaming it through a hash sink,
 * whose function is chosen by the file's chf value. A missing path, a directory or a read failure
 * gives "" rather than an exception.
 */
package com.dev.downloader.io;

import com.dev.downloader.hash.HashSinkFactory;
import com.dev.downloader.hash.HashSinkInterface;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Hash of a DownFile's tmp file (digestDl) or final file (digestOg) with the file's hash
 * function; empty when the file is missing or unreadable.
 */
public class DigestIo {
    private final DownFile downFile;

    public DigestIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public String digestDl() {
        return digest(new File(downFile.tmpfilepath));
    }

    public String digestOg() {
        return digest(new File(downFile.filepath));
    }

    private String digest(File file) {
        // Anything other than a regular file, such as a missing path or a directory, gives ""
        // before any stream is opened.
        if (!file.isFile()) {
            return "";
        }
        HashSinkInterface hash = HashSinkFactory.createImpl(downFile.chf);
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            // readAll streams the whole file through the hash sink, so the file is never held in
            // memory in one piece.
            source.readAll(hash.getSink());
            return hash.getResult();
        } catch (IOException e) {
            LogUtil.e("DigestIo", file + ": " + e);
            return "";
        } finally {
            // The source is closed on both success and failure; a close error is dropped because
            // the result is already decided.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
