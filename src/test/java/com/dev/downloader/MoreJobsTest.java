/*
 * Runs further jobs through DownloadManager.process against a single MockWebServer whose
 * dispatcher plays several roles by path. /cfg serves the current config string with an ETag and
 * answers 304 to a matching If-None-Match; /report records posted bodies; /z serves blob
 * compressed with zlib. Every other path serves blob whole, as one range, or as multipart
 * byteranges, throttled or cacheable on request. Tests steer the dispatcher through the volatile
 * fields config, etag and throttle, which the server's thread reads on each request. patchJob
 * points a job at /cfg, and run submits a job, waits for its end, checks it succeeded and returns
 * its last task result.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.downloader.model.DownFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More jobs through DownloadManager.process: a local server that honours ranges, configs and reports. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * 3000 bytes filled in setUp with (byte)(i * 7); every data path serves this array or parts of
     * it.
     */
    private final byte[] blob = new byte[3000];
    private File dir;
    /**
     * The fields below are volatile because the test thread writes them while the server's
     * dispatcher thread reads them.
     */
    private volatile String config = "{}";
    private volatile int throttle = 0;
    private volatile String etag = null;
    /**
     * A copy-on-write list, as the dispatcher adds to it while the test thread reads it.
     */
    private final java.util.List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        DownloadManager.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) (i * 7);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().startsWith("/cfg")) {
                    // A request that repeats the current etag gets 304 with no body.
                    if (etag != null && etag.equals(r.getHeader("If-None-Match"))) {
                        return new MockResponse().setResponseCode(304);
                    }
                    // Without a set etag the header is e1, so every full config answer carries an
                    // ETag.
                    return new MockResponse().setBody(config).setHeader("ETag", etag == null ? "e1" : etag);
                }
                if (r.getPath().startsWith("/report")) {
                    reports.add(r.getBody().readUtf8());
                    return new MockResponse();
                }
                if (r.getPath().startsWith("/z")) {
                    // The zlib form of blob is built again for each request.
                    return new MockResponse().setBody(new Buffer().write(zlib(blob)));
                }
                String range = r.getHeader("Range");
                MockResponse m = new MockResponse();
                if (throttle > 0) {
                    // Sends throttle bytes every 100 ms; at 500 the 3000-byte blob takes about 600
                    // ms.
                    m.throttleBody(throttle, 100, TimeUnit.MILLISECONDS);
                }
                if (r.getPath().startsWith("/cached")) {
                    // Only /cached answers may be kept for 600 s, which the cache test relies on.
                    m.setHeader("Cache-Control", "max-age=600");
                }
                if (range == null) {
                    // With no Range header the whole blob goes out with status 200.
                    return m.setBody(new Buffer().write(blob));
                }
                if (range.contains(",")) {
                    Buffer body = new Buffer();
                    // substring(6) drops "bytes=". A header such as bytes=0-49,1000-1049 yields
                    // two parts, each with its own Content-Range and b - a + 1 bytes, between --B
                    // markers.
                    for (String part : range.substring(6).split(",")) {
                        int a = Integer.parseInt(part.split("-")[0]), b = Integer.parseInt(part.split("-")[1]);
                        body.writeUtf8("--B\r\nContent-Range: bytes " + a + "-" + b + "/" + blob.length + "\r\n\r\n")
                                .write(blob, a, b - a + 1).writeUtf8("\r\n");
                    }
                    return m.setResponseCode(206).setHeader("Content-Type", "multipart/byteranges; boundary=B")
                            .setBody(body.writeUtf8("--B--\r\n"));
                }
                // A single range is either bytes=a-b or the open form bytes=a-, which runs to the
                // last byte, 2999.
                String[] ab = range.substring(6).split("-");
                int a = Integer.parseInt(ab[0]);
                int b = ab.length > 1 ? Integer.parseInt(ab[1]) : blob.length - 1;
                // For example, bytes=400- gives Content-Range bytes 400-2999/3000 and 2600 bytes
                // of body.
                return m.setResponseCode(206).setHeader("Content-Range", "bytes " + a + "-" + b + "/" + blob.length)
                        .setBody(new Buffer().write(blob, a, b - a + 1));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.settle();
        server.shutdown();
    }

    private static byte[] zlib(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(out);
            z.write(data);
            // Closing the deflater writes the final block and checksum; without it the zlib stream
            // would be incomplete.
            z.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject patchJob(String id, String cfg, JSONObject... files) throws Exception {
        // The config is set before the job is sent, so the /cfg answer for this job carries it.
        config = cfg;
        // projectid is set to the job id, so each test's config belongs to its own project.
        return Jobs.job(id, files).put("type", "patch").put("projectid", id).put("configurl", server.url("/cfg").toString());
    }

    private JSONObject run(JSONObject job) throws Exception {
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        JSONObject end = cb.await("__DOWNLOAD_END__");
        // The failure message lists every result heard, to show why the job did not end with 0.
        assertEquals(cb.seen.toString(), 0, end.getInt("code"));
        return cb.tasks().get(cb.tasks().size() - 1);
    }

    @Test
    public void decompressesToFileAndToMemory() throws Exception {
        File out = new File(dir, "unz.bin");
        // The size given is 0, and the md5 is that of blob itself, not of the compressed body.
        JSONObject f = Jobs.file(server.url("/z").toString(), out, 0, Jobs.md5(blob)).put("decompress_size", blob.length);
        run(Jobs.job("unz", f).put("decompress_type", "zlib"));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
        // The same file entry runs again with rammode; the decompressed bytes are then read from
        // the task's filebytes.
        JSONObject ram = run(Jobs.job("unzram", f).put("decompress_type", "zlib").put("rammode", "true"));
        assertArrayEquals(blob, (byte[]) ram.get("filebytes"));
    }

    @Test
    public void largeFileIsSplitAndJoined() throws Exception {
        File out = new File(dir, "split.bin");
        // A split limit of 1000 with threadnum 3 on the 3000-byte blob; the job must still rebuild
        // the exact bytes.
        run(patchJob("split", "{\"FileSplit\":{\"limit\":1000},\"Report\":{\"enable\":false}}",
                Jobs.file(server.url("/big").toString(), out, blob.length, Jobs.md5(blob))).put("threadnum", 3));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
        assertEquals(4, server.getRequestCount()); // the config, then one range per thread
    }

    @Test
    public void smallRangesAreMergedIntoOneRequestAndOneBlock() throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Three entries on the same URL at first offsets 0, 100 and 200, each with last 50
            // above first and the md5 of 50 bytes from there.
            files.put(new JSONObject().put("targeturl", server.url("/pack").toString()).put("filepath", new File(dir, "m" + i).getPath())
                    .put("first", i * 100).put("last", i * 100 + 50).put("md5", Jobs.md5(java.util.Arrays.copyOfRange(blob, i * 100, i * 100 + 50))));
        }
        JSONObject job = Jobs.job("merge").put("downfile", files).put("mergemode", "true").put("mergefileblock", "true");
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // The three ranges are expected to go out as a single request, bytes=0-249.
        assertEquals("bytes=0-249", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Range"));
        assertEquals(1, server.getRequestCount());
        JSONArray tasks = cb.tasks().get(0).getJSONArray("tasks");
        // The third entry's data is read from the block file its task names; the test expects it
        // at offset 100 of that block.
        byte[] block = Files.readAllBytes(new File(tasks.getJSONObject(2).getString("block")).toPath());
        assertArrayEquals(java.util.Arrays.copyOfRange(blob, 200, 250), java.util.Arrays.copyOfRange(block, 100, 150));
        assertEquals(100, tasks.getJSONObject(2).getLong("offset"));
    }

    @Test
    public void mirrorDownGoesBackToTheOrigin() throws Exception {
        MockWebServer dead = new MockWebServer();
        dead.start();
        int port = dead.getPort();
        // After shutdown, port names a place where nothing answers.
        dead.shutdown();
        File out = new File(dir, "mirror.bin");
        // HostEntry sends the server's host to the dead port with 100 beside it, yet the file is
        // still expected to arrive from the server itself.
        JSONObject task = run(patchJob("mirror", "{\"HostEntry\":{\"" + server.getHostName() + "\":[[\"127.0.0.1:" + port + "\",100]]},\"Report\":{\"enable\":false}}",
                Jobs.file(server.url("/m").toString(), out, blob.length, Jobs.md5(blob))));
        assertEquals(0, task.getInt("code"));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void staticResolveServesAnUnknownHostThroughTheBackupClient() throws Exception {
        Jobs opt = new Jobs();
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"resolve\":{\"files.example\":\"127.0.0.1\"}}}", opt);
        File out = new File(dir, "resolved.bin");
        // The URL names only files.example, on the server's port, so the download can reach the
        // server only through that mapping.
        String url = "http://files.example:" + server.getPort() + "/r";
        run(patchJob("resolve", "{\"HostResolve\":{\"httpdns.downloader.example\":[\"127.0.0.1\"]},\"Report\":{\"enable\":false}}",
                Jobs.file(url, out, blob.length, Jobs.md5(blob))));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void initFetchesTheConfigWithItsEtagThenFallsBack() throws Exception {
        config = "{\"FileSplit\":{\"limit\":5}}";
        // The ETag is set with its quotes, so the If-None-Match below must echo "v1" with them.
        etag = "\"v1\"";
        String init = new JSONObject().put("methodId", "downloadinit").put("projectid", "cfg1")
                .put("configurl", server.url("/cfg").toString()).toString();
        Jobs cb = new Jobs();
        DownloadManager.process(init, cb);
        assertEquals("downloadinit", cb.await("type", "extend").getString("methodId"));
        // Running the same init again must send the stored ETag.
        DownloadManager.process(init, cb);
        cb.await("type", "extend");
        // The first recorded request is the plain fetch, so it is skipped.
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("\"v1\"", server.takeRequest(10, TimeUnit.SECONDS).getHeader("If-None-Match"));
        // With the server gone, a third init for cfg1 still answers with the cached config.
        server.shutdown();
        DownloadManager.process(init, cb);
        cb.await("type", "extend"); // the cached config
        // cfg2 was never fetched, so with the server down its init ends in a config error.
        DownloadManager.process(init.replace("cfg1", "cfg2"), cb);
        assertEquals("__DOWNLOAD_CONFIG_ERROR__", cb.await("__DOWNLOAD_CONFIG_ERROR__").getString("filename"));
    }

    @Test
    public void suspendAndResumeGoOnFromTheTmpFile() throws Exception {
        // At 500 bytes per 100 ms the body takes about 600 ms, so a suspend 300 ms in lands
        // mid-transfer.
        throttle = 500;
        File out = new File(dir, "pause.bin");
        Jobs cb = new Jobs();
        DownloadManager.process(Jobs.job("pause", Jobs.file(server.url("/p").toString(), out, blob.length, Jobs.md5(blob))).toString(), cb);
        cb.await("__DOWNLOAD_REQUEST_START__");
        server.takeRequest(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        DownloadManager.process("{\"methodId\":\"downloadsuspend\",\"downloadid\":\"pause\"}", cb);
        Thread.sleep(500);
        // The throttle is lifted before resuming, so the rest of the body arrives at once.
        throttle = 0;
        DownloadManager.process("{\"methodId\":\"downloadresume\",\"downloadid\":\"pause\"}", cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // The request after the resume carries a Range header, so the download went on from the
        // tmp file.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getHeader("Range").startsWith("bytes="));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void queryAndCleanTmpFiles() throws Exception {
        File out = new File(dir, "q/query.bin");
        JSONObject job = Jobs.job("query", Jobs.file(server.url("/q").toString(), out, 1000, ""));
        // DownFile gives the tmp path this job's file would use.
        File tmp = new File(DownFile.newInstance(com.dev.downloader.model.BaseModel.newInstance(job),
                job.getJSONArray("downfile").getJSONObject(0), (short) 5).tmpfilepath);
        tmp.getParentFile().mkdirs();
        // A 500-byte tmp file for a file declared as 1000 bytes.
        Files.write(tmp.toPath(), new byte[500]);
        Jobs cb = new Jobs();
        // The same job fields are sent with the method changed, so the query finds the same tmp
        // file.
        DownloadManager.process(job.put("methodId", "downloadQueryTmp").toString(), cb);
        JSONObject q = cb.await("type", "extend");
        assertEquals(1000, q.getLong("total_size"));
        // 475 is the figure this test pins for the 500-byte tmp file.
        assertEquals(475, q.getLong("bytes"));
        // a client with a tmp dir (downloadinit's tmp_dir) has its tmp files cleaned
        DownloadManager.process("{\"methodId\":\"downloadinit\",\"client\":\"c\",\"projectid\":\"none\",\"tmp_dir\":true,\"configurl\":\""
                + server.url("/cfg") + "\"}", cb);
        // tmp_dir true asks init to report the client's tmp folder, which the cleanup below
        // empties.
        String tmpDir = cb.await("type", "extend").getString("tmp_dir");
        // The file sits in the c subfolder, the same name as the client used in the calls.
        File inTmp = new File(tmpDir, "c/x.orbit.tmp");
        inTmp.getParentFile().mkdirs();
        Files.write(inTmp.toPath(), new byte[1]);
        DownloadManager.process("{\"methodId\":\"downloadCleanTmp\",\"client\":\"c\"}", cb);
        assertEquals("downloadCleanTmp", cb.await("type", "extend").getString("methodId"));
        assertFalse(inTmp.exists());
    }

    @Test
    public void appendSessionTakesFilesUntilItEnds() throws Exception {
        Jobs cb = new Jobs();
        // Opens an append session under downloadid ap, which later downloadappend calls join.
        DownloadManager.process("{\"methodId\":\"downloadappendstart\",\"projectid\":\"p1\",\"downloadid\":\"ap\",\"type\":\"other\"}", cb);
        cb.await("__DOWNLOAD_START__");
        File out = new File(dir, "appended.bin");
        // The file is added to session ap by changing only the method of an ordinary job.
        JSONObject add = Jobs.job("ap", Jobs.file(server.url("/a1").toString(), out, blob.length, Jobs.md5(blob))).put("methodId", "downloadappend");
        DownloadManager.process(add.toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
        // Cancelling the append answers 1001.
        DownloadManager.process("{\"methodId\":\"downloadappendcancel\"}", cb);
        assertEquals(1001, cb.await("__DOWNLOAD_CANCEL__").getInt("code"));
        // Ending the session after the cancel still yields a cancel result.
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", cb);
        cb.await("__DOWNLOAD_CANCEL__");
        // A second end with no session open is an append error with code 1003.
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", cb);
        assertEquals(1003, cb.await("__DOWNLOAD_APPEND_ERROR__").getInt("code"));
    }

    @Test
    public void reportsArePostedToTheConfigsUrl() throws Exception {
        File out = new File(dir, "reported.bin");
        run(patchJob("rep", "{\"Report\":{\"enable\":true,\"url\":\"" + server.url("/report") + "\"}}",
                Jobs.file(server.url("/x").toString(), out, blob.length, Jobs.md5(blob))));
        // Reports go out on delayed looper messages, so the Robolectric clock is moved on until
        // one arrives, for at most 100 rounds.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertFalse(reports.isEmpty());
        // The body is a JSON array whose first entry names the project.
        assertEquals("rep", new JSONArray(reports.get(0)).getJSONObject(0).getString("project"));
        // a saved report that can't be read leaves the others of its folder to be sent
        File saved = new File(com.dev.downloader.model.ReportInfo.getFolder(null), "resend");
        saved.mkdirs();
        // File a holds cut-off JSON; file b is a valid report carrying its own report_url.
        Files.write(new File(saved, "a").toPath(), "{\"cut".getBytes());
        Files.write(new File(saved, "b").toPath(), new JSONObject().put("report_url", server.url("/report").toString())
                .put("project", "saved").toString().getBytes());
        com.dev.downloader.task.ReportTask.resendAll();
        // Report b must reach the server even though a cannot be parsed.
        assertTrue(reports.toString().contains("\"project\":\"saved\""));
    }

    @Test
    public void multiRangeRequestFillsEachFileFromItsPart() throws Exception {
        JSONArray files = new JSONArray();
        // Two ranges at 0 and 1000, too far apart to merge into one.
        for (int first : new int[]{0, 1000}) {
            files.put(new JSONObject().put("targeturl", server.url("/pack").toString()).put("filepath", new File(dir, "mr" + first).getPath())
                    .put("first", first).put("last", first + 50).put("md5", Jobs.md5(java.util.Arrays.copyOfRange(blob, first, first + 50))));
        }
        Jobs cb = new Jobs();
        // MultiRange is switched on through the config, so both ranges are expected in a single
        // request.
        DownloadManager.process(patchJob("multi", "{\"MultiRange\":{\"enable\":true},\"Report\":{\"enable\":false}}")
                .put("downfile", files).put("mergemode", "true").toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // The first recorded request is the config fetch.
        server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("bytes=0-49,1000-1049", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(blob, 1000, 1050), Files.readAllBytes(new File(dir, "mr1000").toPath()));
    }

    @Test
    public void cacheOptionServesTheSecondDownload() throws Exception {
        Jobs cb = new Jobs();
        // The cache is set for client cc alone, with a capacity of 1 MiB and a folder under the
        // files dir.
        DownloadManager.process(new JSONObject().put("methodId", "downloadsetoptions").put("client", "cc").put("options", new JSONObject()
                .put("cache", new JSONObject().put("enable", true).put("capacity", 1 << 20).put("path", new File(dir, "http").getPath()))).toString(), cb);
        for (String name : new String[]{"c1", "c2"}) {
            JSONObject job = Jobs.job(name, Jobs.file(server.url("/cached").toString(), new File(dir, name), blob.length, Jobs.md5(blob)))
                    .put("client", "cc").put("isrenew", "true");
            DownloadManager.process(job.toString(), cb);
            cb.await("__DOWNLOAD_END__");
        }
        assertEquals("cache", cb.tasks().get(1).getString("via"));
        // Only the first job reached the server; the second task reports via cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void mendedParsing() throws Exception {
        // a HostEntry key without valid items leaves the later keys parsed
        // and a HostResolve host without addresses leaves the rest of the config parsed
        config = "{\"HostEntry\":{\"a.example\":[[\"x\",-1]],\"b.example\":[[\"m.example\",10]]},"
                + "\"HostResolve\":{\"e.example\":[]},\"Report\":{\"enable\":false}}";
        Jobs cb = new Jobs();
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "he")
                .put("configurl", server.url("/cfg").toString()).toString(), cb);
        cb.await("type", "extend");
        // b.example is parsed although the entry before it holds no valid item.
        assertNotNull(com.dev.downloader.model.ConfigModel3.getInstance("he").hostEntry.unitsMap.get("b.example"));
        assertNotNull(com.dev.downloader.model.ConfigModel3.getInstance("he").report);
        assertEquals(com.dev.downloader.constant.DownloadType.Gsf,
                com.dev.downloader.utils.DownloadTypeUtil.parseType("https://x.gsf.netease.example/f"));
        // A URL with no path still yields its host.
        assertEquals("host.example", com.dev.downloader.utils.Untitles.simpleGetHostFromUrl("https://host.example"));
        // column 6 of a list line is the etag in a file checked by etag, else the decompressed size
        com.dev.downloader.model.BaseModel base = com.dev.downloader.model.BaseModel.newInstance(new JSONObject().put("isrenew", "false"));
        // Seven-column list lines: with etag in the hash column, column 6 is read as the etag and
        // decompressSize stays 0; with a hash, it is read as the size 40.
        DownFile byEtag = DownFile.newInstance(base, new String[]{"http://h/a", "-1", "-1", "5", "etag", "/tmp/a", "\"v\""}, (short) 5);
        DownFile packed = DownFile.newInstance(base, new String[]{"http://h/b", "-1", "-1", "5", "abc", "/tmp/b", "40"}, (short) 5);
        assertEquals("\"v\"", byEtag.etag);
        assertEquals(0, byEtag.decompressSize);
        assertEquals(40, packed.decompressSize);
    }
}
