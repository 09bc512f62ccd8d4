/*
 * Hosts a JavaScript-enabled WebView that takes the user through the ticket service's login or
 * logout pages and acts on where the redirects land. A page whose URL contains the access_token
 * key counts as a finished login. The text after the last '=' is stored through
 * EventbritePreferences, and a LoginEvent is posted on the default EventBus. A URL ending in
 * /login/ counts as a finished logout. The ticket table is emptied off the main thread, then the
 * token is cleared and a LogoutEvent is posted. Because both branches check loginHandled, each
 * fragment instance acts on only the first such redirect.
 */
package com.bridania.eventbrite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bridania.eventbrite.database.EventbriteDatabase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class EventbriteLoginWebviewFragment extends Fragment {

    public static final String TAG = EventbriteLoginWebviewFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the start URL that onViewCreated reads back.
     */
    public static final String EVENTBRITE_URL = "eventbrite_url";
    public static final String EVENTBRITE_ACCESS_TOKEN = "access_token";
    public static final String EVENTBRITE_DELIMITER = "=";
    public static final String EVENTBRITE_LOGIN = "/login/";

    private ProgressBar progressBar;
    /**
     * Holds the subscription for the logout's ticket deletion, so onDestroy can dispose it.
     */
    private CompositeDisposable disposables;

    // Set once a login or logout redirect has been handled
    private boolean loginHandled = false;

    /**
     * The start URL goes into the arguments bundle, which the platform keeps when it re-creates
     * the fragment.
     */
    public static EventbriteLoginWebviewFragment newInstance(String url) {
        EventbriteLoginWebviewFragment fragment = new EventbriteLoginWebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EVENTBRITE_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_webview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an attached activity there is no context for preferences or the database, so
        // nothing is wired up.
        if (getActivity() == null) return;

        disposables = new CompositeDisposable();

        progressBar = view.findViewById(R.id.progress_spinner);
        String url = getArguments().getString(EVENTBRITE_URL);

        WebView webView = view.findViewById(R.id.eventbrite_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

                // A token redirect is hidden while it loads, so only the spinner shows until
                // onPageFinished handles the token.
                if (url.contains(EVENTBRITE_ACCESS_TOKEN)) {
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same view, and returning true keeps navigation from
                // leaving for an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A page can finish loading after the fragment is detached, and without an
                // activity the preferences cannot be built.
                if (getActivity() == null ) return;

                progressBar.setVisibility(View.GONE);

                EventbritePreferences prefs = new EventbritePreferences(getActivity());
                if (url.contains(EVENTBRITE_ACCESS_TOKEN) && !loginHandled) {
                    loginHandled = true;
                    // Example: a URL ending in access_token=abc splits on '=' into pieces whose
                    // last one is abc, and abc is stored as the token.
                    String[] split = url.split(EVENTBRITE_DELIMITER);
                    prefs.saveEventbriteUserToken(split[split.length - 1]);
                    EventBus.getDefault().post(new LoginEvent());

                } else if (url.endsWith(EVENTBRITE_LOGIN) && !loginHandled) {
                    loginHandled = true;
                    // The delete runs on a new thread. The token is cleared and LogoutEvent posted
                    // on the main thread only after the delete completes, so subscribers see an
                    // empty ticket store.
                    Disposable disposable = EventbriteDatabase.getDatabase(getContext()).eventbriteTicketDao()
                            .removeAll()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> logoutUser(prefs));

                    disposables.add(disposable);
                }
            }

            private void logoutUser(EventbritePreferences prefs) throws Exception {
                // Saving null removes the stored token, so a later offline launch no longer opens
                // the cached ticket list.
                prefs.saveEventbriteUserToken(null);
                EventBus.getDefault().post(new LogoutEvent());
            }
        });

        // Back steps through the page history while the WebView has focus. It falls through to the
        // activity only when there is no history left.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            WebView webView1 = (WebView) v;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView1.canGoBack()) {
                        webView1.goBack();
                        return true;
                    }
                    break;
            }
            return false;
        });
    }

    @Override
    public void onDestroy() {
        // Disposing cancels a pending logout delete, so its callback cannot post after the
        // fragment is gone.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Posted after the token is saved. EventbriteTicketActivity reacts by showing the ticket list.
     */
    public static class LoginEvent {
    }

    /**
     * Posted after the tickets and token are cleared. EventbriteTicketActivity then finishes with
     * its logged-out result.
     */
    public static class LogoutEvent {
    }
}
