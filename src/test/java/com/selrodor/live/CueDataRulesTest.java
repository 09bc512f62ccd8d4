/*
 * Checks which responses DataDownloader accepts from the local server's data endpoints, and how
 * FaqLocalizer falls back to resources and fills in the app name. The download helper builds a new
 * downloader per call, observes its LiveData forever and returns the first value. The second half
 * of the first test reuses one downloader to show that its first LiveData reports each later
 * download in turn.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.bridania.bet.LocalServers;
import com.selrodor.live.model.CUEFaq;
import com.selrodor.live.pair.StringPair;
import com.selrodor.live.repository.DataDownloader;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.media.FaqLocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules the CUE data and the Help screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class CueDataRulesTest {

    /**
     * observeForever needs no lifecycle owner; waitFor polls until the first value has arrived.
     */
    private static Boolean download(Application app, String key, String file) throws Exception {
        List<Boolean> results = new ArrayList<>();
        LiveData<Boolean> result = new DataDownloader(app).download(
                new StringPair("http://localhost/cue/apps/" + key + "/data.json", file));
        result.observeForever(results::add);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void downloadSavesOnlyNonEmptyJsonObjects() throws Exception {
        LocalServers.start();
        AppExecutors.init();
        Application app = RuntimeEnvironment.getApplication();
        // Empty data, a JSON array and an unknown key each report false, and the first two leave
        // no file behind.
        assertFalse(download(app, "empty-data", "empty.json"));
        assertFalse(download(app, "not-an-object", "array.json"));
        assertFalse(download(app, "unknown-key", "missing.json"));
        assertFalse(new File(app.getFilesDir(), "empty.json").exists());
        assertFalse(new File(app.getFilesDir(), "array.json").exists());
        // Only a non-empty JSON object, here the demo key's data, reports true and is saved with
        // content.
        assertTrue(download(app, "YOUR_DEMO_API_KEY", "saved.json"));
        assertTrue(new File(app.getFilesDir(), "saved.json").length() > 0);

        // A second download on the same downloader reports its own response, not the first one's.
        DataDownloader downloader = new DataDownloader(app);
        // Only the first call's LiveData is observed, yet the second download's result arrives in
        // the same list.
        List<Boolean> results = new ArrayList<>();
        downloader.download(new StringPair("http://localhost/cue/apps/empty-data/data.json", "first.json"))
                .observeForever(results::add);
        waitFor(() -> results.size() == 1);
        downloader.download(new StringPair("http://localhost/cue/apps/YOUR_DEMO_API_KEY/data.json", "second.json"));
        waitFor(() -> results.size() == 2);
        // The order of the results matters: false for the empty data, then true for the demo data.
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void faqsWithoutDataComeFromResourcesWithTheAppName() {
        // With null data, three FAQs come from the resources, with the app name filled in.
        CUEFaq[] faqs = FaqLocalizer.localizeFaqs(RuntimeEnvironment.getApplication(), null);
        assertEquals(3, faqs.length);
        assertEquals("What is Fest Live?", faqs[0].getTitle());
        // Both placeholder forms, [APP] in the title and {APP_NAME} in the body, are replaced by
        // the app name.
        CUEFaq[] fromData = FaqLocalizer.localizeFaqs(RuntimeEnvironment.getApplication(),
                new CUEFaq[]{new CUEFaq("Is [APP] free?", "{APP_NAME} is free.")});
        assertEquals("Is Fest Live free?", fromData[0].getTitle());
        assertEquals("Fest Live is free.", fromData[0].getBody());
    }
}
