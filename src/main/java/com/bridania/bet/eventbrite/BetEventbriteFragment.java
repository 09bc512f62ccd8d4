/*
 * Shows a web page in a WebView and, when a loaded page's URL contains an "orderconfirmation" path
 * segment, posts the URL's second-to-last segment with the app and device IDs to a wristband
 * registration endpoint. newInstance stores the start URL in the arguments and lazily builds a
 * Retrofit client held in static fields shared by every instance; onViewCreated builds it as well
 * if it is still null. The WebViewClient shows the spinner while each page loads, keeps link
 * navigation inside the WebView, and runs the registration check when each page finishes. The back
 * key walks the WebView's history before the host sees it.
 */
package com.bridania.bet.eventbrite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridania.bet.R;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.preferences.PreferencesFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BetEventbriteFragment extends BaseFragment {

    /**
     * Argument key for the start URL; onViewCreated reads it back with a built-in fallback page
     * when it is absent.
     */
    public static final String FRONTGATE_URL = "frontgate_url";
    public static final String TAG = BetEventbriteFragment.class.getSimpleName();

    /**
     * Static, so one client serves every instance; it is created from retrofit the first time
     * either newInstance or onViewCreated finds retrofit null.
     */
    private static EventbriteApiClientService apiClient;
    private static Retrofit retrofit;
    private ProgressBar progressBar;

    public static BetEventbriteFragment newInstance(String frontgateUrl){
        BetEventbriteFragment frag = new BetEventbriteFragment();
        Bundle args = new Bundle();
        args.putString(FRONTGATE_URL, frontgateUrl);
        frag.setArguments(args);

        // ScalarsConverterFactory lets the API send and receive plain strings, so the JSON built
        // in onPageFinished goes out as its exact text and the reply comes back as a String.
        if (retrofit == null){
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://services.app-vendor.example/api/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            apiClient = retrofit.create(EventbriteApiClientService.class);
        }

        return frag;
    }

    public BetEventbriteFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_webview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured by the WebViewClient below, so every registration post from this view uses the
        // IDs read at view creation.
        final int appId = PreferencesFactory.getActiveAppPreferences().getAppId();
        String deviceId = PreferencesFactory.getGlobalPreferences().getDeviceId();

        // With no activity the view is left unconfigured and no page is loaded.
        if (getActivity() == null){
            return;
        }

        // Covers instances that never went through newInstance, such as ones the framework
        // recreates through the empty constructor.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://services.app-vendor.example/api/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            apiClient = retrofit.create(EventbriteApiClientService.class);
        }

        // Kept in a field because the WebViewClient callbacks show and hide it on every page load.
        progressBar = view.findViewById(R.id.progress_spinner);

        WebView webView = view.findViewById(R.id.eventbrite_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps every link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hidden on every finished load, before the registration check, so a failure below
                // never leaves the spinner showing.
                progressBar.setVisibility(View.GONE);

                try {

                    // The wristband key is the second-to-last path segment of the url
                    String[] splitUrl = url.split("/");
                    // Example: a URL ending in /orderconfirmation/K9/view splits so the
                    // second-to-last element is K9; split drops trailing empty strings, so a URL
                    // ending in /K9/ gives the segment before K9 instead, and a URL with no slash
                    // throws an index error that the catch below absorbs.
                    String wristbandKey = splitUrl[splitUrl.length - 2];

                    // Matches only a whole segment equal to "orderconfirmation"; the key does not
                    // have to come right after it.
                    Boolean orderConfirmation = Arrays.asList(splitUrl).contains("orderconfirmation");

                    // Should only run on order confirmation url
                    if (wristbandKey != null && !wristbandKey.isEmpty() && orderConfirmation) {
                        // Each key is new, so accumulate behaves like put and yields a flat object
                        // with AppID, UDID and WristbandID.
                        JSONObject wristbankIdJson = new JSONObject();
                        wristbankIdJson.accumulate("AppID", appId);
                        wristbankIdJson.accumulate("UDID", deviceId);
                        wristbankIdJson.accumulate("WristbandID", wristbandKey);

                        Single<Response<String>> responseCall = apiClient.postVendiniId("Wristband.svc/register", wristbankIdJson.toString());

                        // The request runs on a new thread and the result is delivered on the main
                        // thread; a network or HTTP failure only prints its stack trace.
                        responseCall
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(stringResponse -> logResponse(stringResponse), Throwable::printStackTrace);
                    }
                } catch (Exception e) {
                    // Splitting, JSON building and request setup failures all end here, and the
                    // page stays shown as loaded.
                    e.printStackTrace();
                }
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acting only on ACTION_DOWN keeps the matching ACTION_UP from stepping back a
                // second time.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) view;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                // Returning false lets the back press reach the activity once the WebView has no
                // history left.
                return false;
            }
        });

        webView.loadUrl(getArguments().getString(FRONTGATE_URL, "https://www.partner-network.example/apps/fan-fest-registration.html"));
    }

    /**
     * Builds a text summary of the registration reply, adding the body only when the raw response
     * came from the network with status 200; a reply with no network response, such as one served
     * from cache, gets the short form.
     */
    private static void logResponse(Response<String> stringResponse) throws Exception{
        if (stringResponse != null && stringResponse.raw().networkResponse() != null && stringResponse.raw().networkResponse().code() == 200) {
            String stringResponseBody = stringResponse.body();
            String message = "stringResponse = " + stringResponse + "\n stringResponse body = " + stringResponseBody;
        } else {
            String message = "stringResponse = " + stringResponse;
        }
    }
}
