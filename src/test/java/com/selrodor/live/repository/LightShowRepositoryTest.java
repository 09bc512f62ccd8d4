package com.selrodor.live.repository;

import static com.bridania.bet.Waits.play;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.selrodor.live.model.lightshow.LightShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The show's timing: flashes play at their times from the show's start on the wall clock. */
@RunWith(RobolectricTestRunner.class)
public class LightShowRepositoryTest {

    @Test
    public void aLateStartSkipsEndedFlashesAndTimesTheRest() throws Exception {
        LightShow show = new Gson().fromJson("{\"lightShowJson\":[{\"type\":5,\"time\":0,\"duration\":0.1},"
                + "{\"type\":35,\"time\":300,\"duration\":0.1},{\"type\":36,\"time\":1000,\"duration\":0.1},"
                + "{\"type\":18,\"time\":2000,\"duration\":0.1}]}", LightShow.class);
        List<String> events = new ArrayList<>();
        // Joined 500 ms after the show started: the first two flashes have ended.
        long start = Instant.now().toEpochMilli() - 500;
        new LightShowRepository().playLightShow(new LightShowRepository.SequenceRequest(show, start))
                .observeForever(event -> events.add(event == null ? "stop" : event.getEventType()
                        + (event.getFlash() == null ? "" : ":" + event.getFlash().getType())));
        play(100);
        assertEquals(List.of("0"), events);
        play(600);
        assertEquals(List.of("0", "1:36"), events);
        play(850);
        assertEquals(List.of("0", "1:36", "1:18"), events);
        play(300);
        // The end comes 200 ms after the last flash starts.
        assertEquals(List.of("0", "1:36", "1:18", "2"), events);
    }
}
