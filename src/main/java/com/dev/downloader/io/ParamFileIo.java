/*
 * Reads a text download list line by line and appends DownFile entries to a list the caller
 * supplies. Blank lines and lines starting with "#" are skipped without counting. The first offset
 * data lines are then skipped, and each line with six or seven comma-separated fields becomes an
 * entry until count is used up. If reading stops early after adding at least one entry, an error
 * message is stored on the task.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.util.List;

public class ParamFileIo {

    public ParamFileIo() {
    }


    public void read(BaseModel task, short mode, File realFile, List<DownFile> dfNewList) {
        // Uses the task's downlist offset and count as the skip amount and the limit.
        read(task, realFile, dfNewList, task.dltOffset, task.dltCount, mode);
    }

    public void read(BaseModel task, File realFile, List<DownFile> dfNewList, int offset, int count, short mode) {
        BufferedSource src = null;
        try {
            int originSize = dfNewList.size();
            src = Okio.buffer(Okio.source(realFile));
            while (true) {
                String lineText = src.readUtf8Line();
                if (lineText == null) {
                    break;
                }
                lineText = lineText.trim();
                if (TextUtils.isEmpty(lineText) || lineText.startsWith("#")) {
                    continue;
                }
                // The decrement happens first, so offset 2 skips two data lines and parses the
                // third, and offset 0 skips nothing because -1 is below 0.
                if (--offset >= 0) {
                    continue;
                }
                String[] parts = lineText.split(",");
                // A line with the wrong number of fields is dropped without using up count.
                if (parts.length < 6 || parts.length > 7) {
                    continue;
                }

                for (int i = 0; i != parts.length; i++) {
                    parts[i] = parts[i].trim();
                }

                DownFile df = DownFile.newInstance(task, parts, mode);
                dfNewList.add(df);

                --count;
                // The check comes after the decrement, so a count of 0 or below still stops after
                // the first parsed entry.
                if (count <= 0) {
                    LogUtil.i("ParamFileIo", "count file reached");
                    break;
                }
            }
            src.close();

            // entries were read but fewer than the requested count
            if (count > 0 && dfNewList.size() != originSize) {
                task.dlListError = "invalid [count] or [offset] in downlist";
            }
        } catch (Exception ignore) {
            // Read and parse failures are only logged, and any entries already appended stay in
            // the list.
            LogUtil.w("ParamFileIo", "" + ignore);
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (Exception e) {
                    LogUtil.w("ParamFileIo", "" + e);
                }
            }
        }
    }
}
