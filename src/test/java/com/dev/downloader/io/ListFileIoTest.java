/*
 * Checks that a list-type download whose temporary file already holds the whole body passes
 * verification, and reports success, when its file IO runs with no HTTP response at all.
 */
package com.dev.downloader.io;

import static org.junit.Assert.assertEquals;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListFileIoTest {
    /** A list file whose tmp file is whole is checked without a response (process(null)). */
    @Test
    public void wholeTmpListFileIsCheckedWithoutResponse() throws Exception {
        // Initializes the download library with the Robolectric application before any model or
        // task is built.
        DownloadManager.init(RuntimeEnvironment.getApplication());
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.txt");
        BaseModel base = BaseModel.newInstance(new JSONObject().put("type", "list").put("projectid", "p"));
        DownFile df = DownFile.newInstance(base, new JSONObject().put("targeturl", "http://127.0.0.1/list.txt")
                .put("filepath", out.getPath()).put("size", 4).put("md5", "e2fc714c4727ee9395f324cd2e7f331f"), (short) 5);
        // Writes exactly four bytes, matching the "size" of 4 given above, into the temporary path
        // the DownFile derived from "filepath".
        Files.write(new File(df.tmpfilepath).toPath(), "abcd".getBytes());
        // Passing null as the response makes the IO work only from the temporary file already on
        // disk.
        assertEquals(ErrorState.Success, IoFactory.newDownFileIo(new ItemTask(df, null)).process(null));
    }
}
