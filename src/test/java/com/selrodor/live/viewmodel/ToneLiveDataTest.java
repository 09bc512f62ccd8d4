/*
 * Robolectric tests of ToneLiveData, which turns a detected code into a CUETone from the CUE data
 * it holds, and of LightShowTriggerMapper, which keys light shows by their trigger symbols. Both
 * tests read one fixed CUEData parsed with Gson.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.triggermap.LightShowTriggerMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** How a detected code becomes a tone, and how trigger symbols map to services. */
@RunWith(RobolectricTestRunner.class)
public class ToneLiveDataTest {

    /**
     * Service 11 has two symbols and service 12 none, which is what the mapper test counts; 8.8.8
     * is the data's demo code.
     */
    private static final CUEData DATA = new Gson().fromJson("{\"demoTriggerSelfieCam\":\"8.8.8\",\"services\":{"
            + "\"lightShows\":[{\"service\":{\"serviceId\":11,\"triggers\":[{\"symbolString\":\"1.0.1\"},"
            + "{\"symbolString\":\"1.0.2\"}]}},{\"service\":{\"serviceId\":12}}],"
            + "\"upns\":[{\"type\":\"image\",\"service\":{\"serviceId\":21,\"triggers\":[{\"symbolString\":\"2.0.1\"}]}}]}}",
            CUEData.class);

    private static CUETone toneFor(ToneLiveData tones, String code) {
        tones.run(code);
        // The tone is read only after queued main-looper work has run.
        ShadowLooper.idleMainLooper();
        return tones.getValue();
    }

    @Test
    public void codesBecomeDemoServiceOrEmptyTones() {
        ToneLiveData tones = new ToneLiveData((Application) RuntimeEnvironment.getApplication());
        // An active observer keeps the LiveData live while codes are run.
        tones.observeForever(tone -> { });
        // The data is passed straight to the observer instead of being loaded.
        tones.dataObserver.onChanged(DATA);

        CUETone service = toneFor(tones, "2.0.1");
        assertEquals(21, service.getId());
        assertEquals(CUETriggerable.TYPE_UPN, service.getType());
        assertEquals("2.0.1", service.getTrigger());

        CUETone dataDemo = toneFor(tones, "8.8.8");
        assertEquals(CUETone.DEMO_ID, dataDemo.getId());
        assertEquals(CUETriggerable.TYPE_SELFIECAM, dataDemo.getType());
        // 9.3.3 is not in DATA, yet it still yields a trivia demo tone.
        CUETone bundledDemo = toneFor(tones, "9.3.3");
        assertEquals(CUETone.DEMO_ID, bundledDemo.getId());
        assertEquals(CUETriggerable.TYPE_TRIVIA, bundledDemo.getType());

        // A code matching nothing gives a tone with the unknown id and type, not null.
        CUETone unknown = toneFor(tones, "7.7.7");
        assertEquals(CUETone.UNKNOWN_ID, unknown.getId());
        assertEquals(CUETriggerable.TYPE_UNKNOWN, unknown.getType());
        assertEquals(11, tones.triggerables.get(11).getService().getId());
        assertTrue(!tones.getValue().isForced());
    }

    @Test
    public void everySymbolOfEachShowMapsToIt() {
        Map<String, LightShow> shows = new LightShowTriggerMapper().mapTriggers(DATA);
        // Two symbols of service 11 give two entries; service 12 adds none and the UPN's symbol is
        // not included.
        assertEquals(2, shows.size());
        assertEquals(11, shows.get("1.0.1").getService().getId());
        assertEquals(11, shows.get("1.0.2").getService().getId());
        // A new, empty CUEData yields an empty map.
        assertTrue(new LightShowTriggerMapper().mapTriggers(new CUEData()).isEmpty());
    }
}
