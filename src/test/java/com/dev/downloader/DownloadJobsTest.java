/*
 * Drives whole download jobs end to end against a local MockWebServer. Each test builds a JSON
 * request, mostly through the Jobs helpers, and passes it to DownloadManager.process with a Jobs
 * callback. It then blocks in Jobs.await until the result with a given filename, or key and value,
 * arrives. The server either has responses queued in order or a Dispatcher that answers by path.
 * The assertions read the written files, the per-file task results kept in the callback's seen
 * list, and the requests the server recorded. setUp initialises the manager before any job, and
 * tearDown settles the jobs before the server stops.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.OkEventListener;

import java.util.concurrent.TimeUnit;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs through DownloadManager.process against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own server,
     * port and request count.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The application's files dir under Robolectric; every output, list and tmp path in these
     * tests sits below it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Runs before every test, so the manager is initialised before any process call.
        DownloadManager.init(ctx);
        dir = ctx.getFilesDir();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Settling comes before shutdown so running jobs can still reach the server; jobs left
        // over after the wait are cancelled rather than carried into the next test.
        Jobs.settle();
        server.shutdown();
    }

    @Test
    public void oneFileIsDownloadedCheckedAndReported() throws Exception {
        byte[] body = "hello orbit".getBytes();
        // The one queued response answers the first request, whatever its path.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        File out = new File(dir, "a/one.bin");
        Jobs cb = new Jobs();
        // Size 11 and the md5 of the same bytes are given, so the file is checked against both.
        DownloadManager.process(Jobs.job("one", Jobs.file(server.url("/one.bin").toString(), out, body.length, Jobs.md5(body))).toString(), cb);

        // await returns only the end result, but keeps every result heard on the way in cb.seen,
        // which the next assertions read.
        JSONObject end = cb.await("__DOWNLOAD_END__");
        assertEquals("__DOWNLOAD_START__", cb.seen.get(0).optString("filename"));
        JSONObject task = cb.tasks().get(0);
        assertEquals(0, task.getInt("code"));
        assertTrue(task.getBoolean("finished"));
        // The task reports the final output path, not a tmp path.
        assertEquals(out.getPath(), task.getString("filename"));
        assertEquals(body.length, task.getLong("filesize"));
        assertEquals(0, end.getInt("code"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        // the event listener is on the client: the connected address is known
        assertEquals("127.0.0.1", OkEventListener.getInstance().getIpByHost(server.getHostName()));
    }

    @Test
    public void fileListGoesByPriority() throws Exception {
        final byte[] body = "x".getBytes();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Holding back the headers by 200 ms keeps the first file busy while the others
                // wait their turn.
                return new MockResponse().setBody(new Buffer().write(body)).setHeadersDelay(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        });
        // With threadnum 1 the files go one at a time, so the order the server sees them in is the
        // order the job picked them; their priorities are 1, 3 and 9.
        JSONObject job = Jobs.job("list", Jobs.file(server.url("/low").toString(), new File(dir, "l/low"), 1, Jobs.md5(body)).put("priority", 1),
                Jobs.file(server.url("/mid").toString(), new File(dir, "l/mid"), 1, Jobs.md5(body)).put("priority", 3),
                Jobs.file(server.url("/high").toString(), new File(dir, "l/high"), 1, Jobs.md5(body)).put("priority", 9))
                .put("threadnum", 1);
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals(3, cb.tasks().size());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // takeRequest returns the recorded requests in the order they arrived, waiting up to
            // 10 s for each.
            order.add(server.takeRequest(10, TimeUnit.SECONDS).getPath());
        }
        // the first starts at once; the preemptive file (priority above 5) then goes before the rest
        assertEquals(Arrays.asList("/low", "/high", "/mid"), order);
    }

    @Test
    public void listFileJob() throws Exception {
        final byte[] a = "first".getBytes(), b = "second".getBytes();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /a gets "first" and every other path gets "second".
                return new MockResponse().setBody(new Buffer().write(request.getPath().equals("/a") ? a : b));
            }
        });
        File list = new File(dir, "files.csv");
        // The list's first line starts with # and names the columns; each data line gives url,
        // first, last, size, md5 and output path in that order.
        String lines = "# url,first,last,size,hash,path\n"
                + server.url("/a") + ",-1,-1," + a.length + "," + Jobs.md5(a) + "," + new File(dir, "dl/a") + "\n"
                + server.url("/b") + ",-1,-1," + b.length + "," + Jobs.md5(b) + "," + new File(dir, "dl/b") + "\n";
        Files.write(list.toPath(), lines.getBytes());
        // The files come from the list file on disk, so downlist carries its path, a count of 2
        // and an offset of 0 instead of a downfile array.
        JSONObject job = new JSONObject().put("methodId", "download").put("projectid", "p1").put("downloadid", "csv")
                .put("type", "other").put("downlist", new JSONObject().put("filelist", list.getPath()).put("count", 2).put("offset", 0));
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // Checking the second file shows the list was read past its first data line.
        assertArrayEquals(b, Files.readAllBytes(new File(dir, "dl/b").toPath()));
    }

    @Test
    public void resumesFromTmpFile() throws Exception {
        final byte[] body = new byte[1000];
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so the bytes run 0 to 127, then -128 upwards, over and over.
            body[i] = (byte) i;
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Removing every non-digit from a header such as bytes=400- leaves 400.
                int from = Integer.parseInt(request.getHeader("Range").replaceAll("\\D", ""));
                // From 400 this answers 206 with bytes 400-999 of 1000, that is 600 bytes.
                return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-999/1000")
                        .setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        File out = new File(dir, "r/resume.bin");
        JSONObject file = Jobs.file(server.url("/resume.bin").toString(), out, body.length, Jobs.md5(body));
        JSONObject job = Jobs.job("resume", file);
        // DownFile is asked for the tmp path the job itself will use, so the partial file sits
        // exactly where the download looks for it.
        File tmp = new File(DownFile.newInstance(BaseModel.newInstance(job), file, (short) 5).tmpfilepath);
        tmp.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            // The first 400 bytes stand for an interrupted download.
            fos.write(body, 0, 400);
        }
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // The only request asks for the rest from byte 400, so the tmp file was carried on and not
        // restarted.
        assertEquals("bytes=400-", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Range"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cancelsClearAndCancelAll() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The prefix also matches /slow2: both slow paths send 64 KiB at 1 KiB a second,
                // so their jobs keep running well past the cancels.
                if (request.getPath().startsWith("/slow")) {
                    return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])).throttleBody(1024, 1, java.util.concurrent.TimeUnit.SECONDS);
                }
                // /late holds its headers for 1.5 s; every other path answers a single byte at
                // once.
                return new MockResponse().setBody("c").setHeadersDelay(request.getPath().equals("/late") ? 1500 : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        });
        // a, b and c each hear one job, and ctl hears the results of the control commands.
        Jobs a = new Jobs(), b = new Jobs(), c = new Jobs(), ctl = new Jobs();
        DownloadManager.process(Jobs.job("a", Jobs.file(server.url("/slow").toString(), new File(dir, "c/a"), 65536, ""),
                Jobs.file(server.url("/late").toString(), new File(dir, "c/late"), 1, "")).toString(), a);
        DownloadManager.process(Jobs.job("b", Jobs.file(server.url("/slow2").toString(), new File(dir, "c/b"), 65536, "")).toString(), b);
        // Once a has started its request, a is the running job and b is still waiting.
        a.await("__DOWNLOAD_REQUEST_START__");
        // a queued job by its id, then the running one
        DownloadManager.process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"b\"}", ctl);
        assertEquals("b", b.await("__DOWNLOAD_CANCEL__").getString("downloadid"));
        // the running job still reports its files
        assertEquals(0, a.await(new File(dir, "c/late").getPath()).getInt("code"));
        // With no downloadid the cancel is expected to hit the running job, a.
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", ctl);
        assertEquals("a", a.await("__DOWNLOAD_CANCEL__").getString("downloadid"));
        // the queue moves on
        DownloadManager.process(Jobs.job("c", Jobs.file(server.url("/c").toString(), new File(dir, "c/c"), 1, "")).toString(), c);
        assertEquals(0, c.await("__DOWNLOAD_END__").getInt("code"));
        // With nothing queued or running, the clear is expected to answer 1002.
        DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", ctl);
        assertEquals(1002, ctl.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", ctl);
        // cancelall answers twice on the same callback: a queue-clear result with 1002, then a
        // cancel result with 1001.
        assertEquals(1002, ctl.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        assertEquals(1001, ctl.await("__DOWNLOAD_CANCEL__").getInt("code"));
    }

    @Test
    public void setAndGetOptions() throws Exception {
        Jobs cb = new Jobs();
        // One call sets both option sets: 600000 in options and 1000 in appendoptions, which lies
        // under the floor the comment below names.
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"netlimit\":600000,\"mode\":\"high\"},"
                + "\"appendoptions\":{\"netlimit\":1000}}", cb);
        DownloadManager.process("{\"methodId\":\"downloadgetoptions\"}", cb);
        JSONObject got = cb.await("__DOWNLOAD_OPTIONS__");
        assertEquals(600000, got.getJSONObject("options").getInt("netlimit"));
        assertEquals("high", got.getJSONObject("options").getString("mode"));
        // below the 512 KiB floor a limit is dropped
        assertEquals(0, got.getJSONObject("appendoptions").getInt("netlimit"));
        // Puts the limit back to 0 and the mode back to default; the version call then returns the
        // options again along with the version.
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"netlimit\":0,\"mode\":\"default\"}}", cb);
        DownloadManager.process("{\"methodId\":\"downloadversion\"}", cb);
        got = cb.await("__DOWNLOAD_OPTIONS__");
        assertEquals("3.12.6", got.getString("version"));
        assertEquals("default", got.getJSONObject("options").getString("mode"));
    }

    @Test
    public void errorPathsEndInTheirCodes() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start();
        String dead = closed.url("/dead").toString();
        // The closed server leaves a URL on a port where nothing listens.
        closed.shutdown();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /hash sends "abc", which cannot match the md5 of "xyz"; /drop cuts its
                // 20000-byte body short; any other path gets 404.
                switch (request.getPath()) {
                    case "/hash":
                        return new MockResponse().setBody("abc");
                    case "/drop":
                        return new MockResponse().setBody(new Buffer().write(new byte[20000])).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        Jobs cb = new Jobs();
        DownloadManager.process(Jobs.job("errors",
                Jobs.file(server.url("/hash").toString(), new File(dir, "e/hash"), 3, Jobs.md5("xyz".getBytes())),
                Jobs.file(server.url("/missing").toString(), new File(dir, "e/missing"), 3, ""),
                Jobs.file(server.url("/drop").toString(), new File(dir, "e/drop"), 20000, ""),
                Jobs.file(dead, new File(dir, "e/dead"), 3, "")).toString(), cb);
        // All four files fail, so the job as a whole ends with code 1.
        assertEquals(1, cb.await("__DOWNLOAD_END__").getInt("code"));
        JSONObject codes = new JSONObject();
        for (JSONObject t : cb.tasks()) {
            // Keys each task by file name as code/httpcode; for example, hash becomes 3/200
            // because the body arrived with 200 but failed its md5.
            codes.put(new File(t.getString("filename")).getName(), t.getInt("code") + "/" + t.getInt("httpcode"));
        }
        assertEquals("3/200", codes.get("hash"));
        assertEquals("1/404", codes.get("missing"));
        assertEquals("1/121", codes.get("dead"));
        // The dropped body has only its code pinned down; its httpcode is not checked.
        assertTrue(codes.getString("drop").startsWith("1/"));
    }

    @Test
    public void callbackRegisteredUnderDownloadId() throws Exception {
        server.enqueue(new MockResponse().setBody("z"));
        Jobs cb = new Jobs();
        DownloadManager.addCallback("byid", cb);
        // The callback passed here is null, so the end result can only reach cb through the one
        // registered under downloadid byid.
        DownloadManager.process(Jobs.job("byid", Jobs.file(server.url("/z").toString(), new File(dir, "z"), 1, "")).toString(), null);
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        // Unregistering keeps this callback out of later tests that reuse the same id.
        DownloadManager.removeCallback("byid");
    }

    @Test
    public void corruptZlibIsADecompressError() throws Exception {
        server.enqueue(new MockResponse().setBody("this is not zlib data"));
        // The size 21 is the length of the plain-text body; decompress_size goes on the file and
        // decompress_type on the job.
        JSONObject job = Jobs.job("zlib", Jobs.file(server.url("/z").toString(), new File(dir, "zlib"), 21, "")
                .put("decompress_size", 100)).put("decompress_type", "zlib");
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        cb.await("__DOWNLOAD_END__");
        assertEquals(7, cb.tasks().get(0).getInt("code"));
    }

    @Test
    public void queryTmpRejectsRamModeWithANumber() throws Exception {
        Jobs cb = new Jobs();
        DownloadManager.process("{\"methodId\":\"downloadQueryTmp\",\"rammode\":\"true\"}", cb);
        // rammode is the string "true"; the reply has type extend and carries code 14.
        assertEquals(14, cb.await("type", "extend").getInt("code"));
    }
}
