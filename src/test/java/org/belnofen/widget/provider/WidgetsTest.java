/*
 * Renders widget providers through Robolectric's app widget host and checks what they show against
 * each provider's design file in the assets. show adds a widget, waits for an empty task on the
 * providers' worker, then idles the main looper before reading the host's view. collect walks that
 * view for visible texts and drawn images. The providers come from an asset listing one class name
 * per line, and a provider whose design file can't be found is expected to show its snapshot
 * layout.
 */
package org.belnofen.widget.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.belnofen.widget.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow acts as the launcher for this test's application: it creates widgets and holds
     * the views they were given.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void freshFileProviderRoots() {
        // FileProvider keeps its roots per process; each test has a data folder of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // The \\A delimiter matches only at the start of input, so next returns the whole
            // asset as one string; an empty asset makes next throw NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** The host adds the widget and sends it its first update; the view once the worker is done. */
    private View show(Class<? extends AppWidgetProvider> cls) throws Exception {
        // The layout given here is only the host's first view; the view read afterwards is the one
        // the provider's update supplies.
        int id = host.createWidget(cls, android.R.layout.simple_list_item_1);
        // get blocks until this empty task has run on the worker, which holds the test until the
        // worker has reached it.
        BaseProvider.WORKER.submit(() -> { }).get();
        // Runs whatever the main looper has queued before the view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return host.getViewFor(id);
    }

    private static void collect(View view, List<String> texts, List<ImageView> images) {
        // Hidden views and everything under them are skipped, so only what the widget shows is
        // counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, images);
            }
        }
    }

    @Test
    public void eachProviderShowsItsDesign() throws Exception {
        for (String name : asset("visionwidget_classname").split("\n")) {
            @SuppressWarnings("unchecked")
            Class<? extends BaseProvider> cls = (Class<? extends BaseProvider>) Class.forName(name);
            // newInstance needs a public no-argument constructor in each listed provider.
            BaseProvider provider = cls.newInstance();
            // The provider names its design file, and the design's elements map is keyed by
            // element id, such as title.
            JSONObject elements = JSONObject.parseObject(asset(provider.getFigmaFilePath())).getJSONObject("elements");
            List<String> texts = new ArrayList<>();
            List<ImageView> images = new ArrayList<>();
            View view = show(cls);
            collect(view, texts, images);
            String title = elements.getJSONObject("title").getString("text");
            // The visible texts are joined with |, so the check passes only when the title is the
            // single visible text.
            assertEquals(name, title, String.join("|", texts));
            assertEquals(name, 2, images.size()); // the background and the icon
            // animated elements show in the view prepared for their animation
            if (name.endsWith("3842619056")) {
                assertEquals(title, ((TextView) view.findViewById(R.id.swing_medium_135_20_3_text)).getText().toString());
            } else if (name.endsWith("3843967427")) {
                assertTrue(images.contains(view.findViewById(R.id.clock_n_10_img_fitXY)));
            }
        }
    }

    /**
     * A provider with an empty app id and a design path, none.json, that the test expects not to
     * find. Its default layout comes from the app's package.
     */
    public static class NoDesign extends WidgetSmallProvider {
        @Override
        public String getAppId() {
            return "";
        }

        @Override
        public String getFigmaFilePath() {
            return "none.json";
        }

        @Override
        public int getDefaultLayout() {
            return com.h73.jhqyna.R.layout.widget_snapshot_3843967424;
        }
    }

    @Test
    public void aProviderWithoutDesignShowsItsSnapshot() throws Exception {
        List<String> texts = new ArrayList<>();
        View view = show(NoDesign.class);
        collect(view, texts, new ArrayList<>());
        // The root id shows the small widget layout was used, and the only visible text is the
        // snapshot's.
        assertEquals(org.belnofen.widget.R.id.widget_small_root, view.getId());
        assertEquals("[Open the game]", texts.toString());
    }
}
