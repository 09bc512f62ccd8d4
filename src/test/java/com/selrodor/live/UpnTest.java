/*
 * Robolectric tests that start the live activity, trigger a UPN symbol with hear, and check the
 * UPN screen that replaces the light show screen. Each of the three symbols leads to a different
 * page layout: an image pager that advances by itself with indicator dots, a WebView with back,
 * forward and refresh controls, or an embedded map fragment. The tests click the numbered UPN
 * buttons and read each opened link from Robolectric's record of started activities. Each test
 * then checks that a button or the back key returns to the light show fragment.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.bridania.bet.Waits.playUntil;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.SupportMapFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEUpnFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A UPN symbol opens its page: images, a web page or a map, with the UPN's buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpnTest {

    private CUEActivity activity;

    @Before
    public void startLiveScreen() throws Exception {
        // A fresh activity per test, so a UPN screen opened by one test does not carry into the
        // next.
        activity = CueTestSupport.start(ALL_PERMISSIONS).get();
    }

    private TextView button(int id) {
        return activity.findViewById(id);
    }

    private void assertBackOnLive() {
        assertTrue(screen(activity) instanceof CUELightShowFragment);
    }

    @Test
    public void imagesSwipeByThemselvesAndOpenUrlOpensTheLink() throws Exception {
        hear("2.1.1");
        assertTrue(screen(activity) instanceof CUEUpnFragment);
        ViewPager pager = activity.findViewById(R.id.cue_upn_images);
        // Two images are expected, with one indicator dot per image.
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup dots = activity.findViewById(R.id.cue_upn_indicators);
        assertEquals(2, dots.getChildCount());
        SimpleDraweeView first = (SimpleDraweeView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        assertTrue(String.valueOf(first.getController()).contains("upn_1.png"));
        // No swipe is made: the pager must reach page 1 by itself within the 3000 limit, and the
        // dot for that page must then be selected.
        playUntil(() -> pager.getCurrentItem() == 1, 3000);
        assertTrue(dots.getChildAt(1).isSelected());

        assertEquals("Tickets", button(R.id.cue_upn_button_01).getText().toString());
        // This page shows only two buttons; the third is GONE, not just disabled.
        assertEquals(View.GONE, button(R.id.cue_upn_button_03).getVisibility());
        button(R.id.cue_upn_button_01).performClick();
        // Robolectric records the started intent instead of launching it, so its data string shows
        // the link the button opened.
        assertEquals("https://www.festival.example/tickets", shadowOf(activity).getNextStartedActivity().getDataString());
        button(R.id.cue_upn_button_02).performClick();
        assertBackOnLive();
    }

    @Test
    public void webPageLoadsWithBackForwardAndRefresh() throws Exception {
        hear("2.2.1");
        WebView web = activity.findViewById(R.id.cue_upn_webview);
        assertEquals("https://www.festival.example/lineup", shadowOf(web).getLastLoadedUrl());
        View progress = activity.findViewById(R.id.cue_upn_webview_loading);
        // The WebView's own clients are called directly to fake loading: at a progress of 40 the
        // loading view shows, and onPageFinished hides it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A second page loaded: the page has history to go back to, none forward.
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.festival.example/lineup/day-2");
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(activity.findViewById(R.id.cue_upn_webview_forward).isEnabled());
        activity.findViewById(R.id.cue_upn_webview_back).performClick();
        activity.findViewById(R.id.cue_upn_webview_refresh).performClick();
        // Each control click reaches the WebView exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.onBackPressed();
        assertBackOnLive();
    }

    @Test
    public void mapPageHoldsTheMapAndItsButtons() throws Exception {
        hear("2.3.1");
        CUEUpnFragment upn = (CUEUpnFragment) screen(activity);
        assertNotNull((SupportMapFragment) upn.getChildFragmentManager().findFragmentById(R.id.cue_upn_map));
        button(R.id.cue_upn_button_01).performClick();
        // The map page's first two buttons open a geo URI and a web link; the third goes back to
        // the live screen.
        assertEquals("geo:0,0?q=52.52,13.405(Main%20Stage)", shadowOf(activity).getNextStartedActivity().getDataString());
        button(R.id.cue_upn_button_02).performClick();
        assertEquals("https://www.festival.example/map", shadowOf(activity).getNextStartedActivity().getDataString());
        button(R.id.cue_upn_button_03).performClick();
        // The return after button 03 is checked only after play(50) lets pending work run.
        play(50);
        assertBackOnLive();
    }
}
