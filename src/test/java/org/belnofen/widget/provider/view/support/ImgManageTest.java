/*
 * Checks that the widget image manager downloads, decodes, scales and caches the images a design
 * names, and reuses them on a later scan. A local HTTP server answers .png paths with a one-pixel
 * red PNG, .gif paths with the GIF built from the hex constant, and every other path with plain
 * text. It counts hits per path so the test can tell cached images from fetched ones. scan builds
 * a 100x50 design with a base64 image, an HTTP image, a text download, a drawable name and a GIF,
 * and runs one scan on it.
 */
package org.belnofen.widget.provider.view.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.h73.jhqyna.WidgetProvider3842619056;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImgManageTest {
    /** A 1x1 GIF of two frames, black then white, 40 ms each. */
    private static final String GIF = "47494638396101000100800000000000ffffff"
            + "21f90400040000002c00000000010001000002024401" + "00"
            + "21f90400040000002c0000000001000100000202" + "4c0100" + "3b";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's handler thread and read from the test's thread.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private byte[] png;

    @Before
    public void serve() throws Exception {
        // FileProvider keeps its roots per process; each test has a data folder of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Without this, Robolectric decodes any bytes as an image and the text download would
        // count as a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // toByteArray keeps the bytes as written only while the first hex digit is below 8;
        // otherwise it would prepend a zero sign byte, and leading zero bytes would be dropped.
        byte[] gif = new java.math.BigInteger(GIF, 16).toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge starts each path's count at 1 and adds 1 on every later request.
            hits.merge(path, 1, Integer::sum);
            // Any path other than .png or .gif gets plain text, so the test can check that a
            // download which isn't an image is rejected.
            byte[] body = path.endsWith(".png") ? png : path.endsWith(".gif") ? gif : "not an image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream also ends the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ImgManage scan() {
        // No trailing slash: each src appends its own path.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject design = JSONObject.parseObject("{frame:{width:100,height:50},layout:[{eId:'b64'},{eId:'http'},"
                + "{eId:'text'},{eId:'res'},{eId:'gif'}],elements:{"
                + "b64:{type:'image',width:10,height:10,src:'data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "'},"
                + "http:{type:'image',width:10,height:10,src:'" + url + "/a.png'},"
                + "text:{type:'image',src:'" + url + "/a.txt'},"
                + "res:{type:'image',src:'widget_icon'},"
                + "gif:{type:'gif',width:10,height:10,src:'" + url + "/a.gif'}}}");
        // A new manager per scan means a second scan starts with no state except the files already
        // on disk.
        ImgManage manage = new ImgManage(app, new WidgetProvider3842619056(), 7);
        manage.scanImg(design, 100, 200);
        return manage;
    }

    @Test
    public void imagesAreCachedAndServedFromTheCache() throws Exception {
        ImgManage manage = scan();
        assertNotNull(manage.getPicUri("b64"));
        assertNotNull(manage.getPicUri("http"));
        assertNotNull(manage.getPicUri("res")); // a drawable named without its extension
        assertNull(manage.getPicUri("text"));   // a download that is no image gets no picture
        // Three image files are expected: the base64 image, the HTTP image and the drawable. The
        // text download leaves none, and the GIF goes to a folder of its own.
        assertEquals(3, new File(app.getCacheDir(), "widgetCacheImage").listFiles().length);
        // 10x10 at a scale of 2 (the frame fits 200x100 pixels)
        Bitmap http = BitmapFactory.decodeFile(new File(app.getCacheDir(), manage.getPicUri("http").getPath()).getPath());
        assertEquals(20, http.getWidth());

        GifInfo gif = manage.getGifInfo("gif");
        assertEquals(2, gif.getFrames().size());
        assertEquals(24, gif.getFrameRate());
        // Each GIF frame is saved as a numbered PNG in its own folder, and 1.png is checked at the
        // scaled height of 20.
        File dir = new File(app.getCacheDir(), "widgetCacheGif").listFiles()[0];
        assertEquals(20, BitmapFactory.decodeFile(new File(dir, "1.png").getPath()).getHeight());

        // The second scan finds the PNG and GIF on disk, so only the text URL is fetched again.
        scan();
        assertEquals(1, (int) hits.get("/a.png"));
        assertEquals(1, (int) hits.get("/a.gif"));
        assertEquals(2, (int) hits.get("/a.txt")); // not kept, so asked for again
        // Reusing the cached images adds no files to the image cache.
        assertEquals(3, new File(app.getCacheDir(), "widgetCacheImage").listFiles().length);
    }
}
