/*
 * Shows a tone-triggered screen whose content UpnController chooses: up to three action buttons
 * plus a web page, an image carousel or a map. The constructor creates the controller with this
 * fragment as its UpnActions callback, and onActivityCreated registers it on the view lifecycle.
 * onCUEDataUpdate passes the CUE data and tone to the controller. The controller then calls back
 * into prepareButtons, prepareWebview, prepareImages, prepareMap, showNextImage, startIntent or
 * cancelUpn. Button taps go back to the controller as an index, and back navigation pops the whole
 * back stack.
 */
package com.selrodor.live.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.repository.UpnController;
import com.selrodor.live.utils.geo.CameraBounds;
import com.selrodor.live.view.IndicatorView;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Upn Fragment.
 */
@Keep
public class CUEUpnFragment extends BaseToneFragment
        implements UpnController.UpnActions {

    /**
     * Created once in the constructor, before any view exists, and kept across view recreations.
     */
    private final UpnController mController;
    private final View.OnClickListener mButtonClickListener;

    /**
     * Holds the three button views in layout order; a button's position in this array is the index
     * given to the controller.
     */
    private TextView[] mButtons;
    /**
     * ViewStub for the single content area. A ViewStub can be inflated only once, so only one of
     * prepareWebview, prepareImages or prepareMap can run per view.
     */
    private ViewStub mContent;
    /**
     * Null until prepareImages runs; showNextImage does nothing while either this or the adapter
     * is null.
     */
    @Nullable
    private ViewPager mImagePager;
    @Nullable
    private ImageAdapter mImageAdapter;

    public CUEUpnFragment() {
        mController = new UpnController(this);

        mButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View shortenerButton) {
                // Finds the tapped view's position by id and ignores views not in mButtons. For
                // example, a tap on cue_upn_button_02 sends index 1.
                final int id = shortenerButton.getId();
                TextView[] buttons = mButtons;
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].getId() == id) {
                        mController.onButtonClick(i);
                        return;
                    }
                }
            }
        };
    }

    @Keep
    public static CUEUpnFragment newInstance(@NonNull CUETone tone) {
        // Checked explicitly despite @NonNull, since the annotation does not stop a null at run
        // time.
        if (tone == null) {
            throw new IllegalArgumentException("tone shouldn't be null");
        }

        final Bundle args = new Bundle(1);
        args.putParcelable("cue:tone", tone);

        final CUEUpnFragment fragment = new CUEUpnFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller observes the view lifecycle rather than the fragment's, so it follows
        // each creation and destruction of the view.
        getViewLifecycleOwner().getLifecycle().addObserver(mController);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press.
        goBack();

        return true;
    }

    private void goBack() {
        final FragmentManager fm = requireFragmentManager();
        // Pops back to and including the first back stack entry, which clears the whole stack, and
        // runs the pop at once. getBackStackEntryAt(0) requires at least one entry.
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.executePendingTransactions();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup viewGroup,
            @Nullable final Bundle savedInstanceState) {
        final View fragment = layoutInflater.inflate(R.layout.cue_fragment_upn, viewGroup, false);

        mContent = fragment.findViewById(R.id.cue_upn_content);
        // All buttons start hidden; prepareButtons shows only those the controller supplies.
        mButtons = new TextView[]{
                fragment.findViewById(R.id.cue_upn_button_01),
                fragment.findViewById(R.id.cue_upn_button_02),
                fragment.findViewById(R.id.cue_upn_button_03)
        };

        for (TextView button : mButtons) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(mButtonClickListener);
        }

        return fragment;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        // handleTone reports whether the controller handled the tone; only then is an upn
        // analytics event logged with the trigger.
        boolean result = mController.handleTone(cueData, getTone());

        if (result) {
            Analytics.trackEvent(requireContext(),
                    new AnalyticsEvent.Builder("upn").addProperty("trigger", getTone().getTrigger()).build());
        }
    }

    @Override
    public void startIntent(@NonNull Intent intent) {
        requireContext().startActivity(intent);
    }

    @Override
    public void cancelUpn() {
        // Cancelling the upn screen does the same as a back press.
        onBackPressed();
    }

    @Override
    public void prepareButtons(@NonNull List<CUEUpnButton> shortenerButtons) {
        // Shows and titles the first size() buttons. A list of more than three entries would run
        // past mButtons, so it must hold at most three.
        for (int i = 0; i < shortenerButtons.size(); i++) {
            mButtons[i].setVisibility(View.VISIBLE);
            mButtons[i].setText(shortenerButtons.get(i).getTitle());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void prepareWebview(@NonNull String url) {
        // Puts the web layout into the stub, then wires a JavaScript-enabled WebView to the back,
        // forward and refresh buttons and a loading bar.
        mContent.setLayoutResource(R.layout.cue_view_upn_web);

        final View contentView = mContent.inflate();
        final View backButton = contentView.findViewById(R.id.cue_upn_webview_back);
        final View forwardButton = contentView.findViewById(R.id.cue_upn_webview_forward);
        View refreshButton = contentView.findViewById(R.id.cue_upn_webview_refresh);
        final ProgressBar progressBar = contentView.findViewById(R.id.cue_upn_webview_loading);
        final WebView webView = contentView.findViewById(R.id.cue_upn_webview);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar with the current percentage while loading and hides it at 100.
                if (progress < 100) {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView itself load every URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Enables back and forward from the WebView history after each page load.
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(url);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void prepareImages(@NonNull final List<String> list) {
        mContent.setLayoutResource(R.layout.cue_view_upn_images);

        final View upnView = mContent.inflate();

        // The adapter and the indicators both take their count from this list, so each page has
        // one indicator.
        mImageAdapter = new ImageAdapter(requireContext(), list);

        mImagePager = upnView.findViewById(R.id.cue_upn_images);
        mImagePager.setAdapter(mImageAdapter);

        final IndicatorView indicatorView = upnView.findViewById(R.id.cue_upn_indicators);
        // One indicator per URL; onPageSelected below marks the matching one as active.
        indicatorView.setIndicators(list.size());

        mImagePager.clearOnPageChangeListeners();
        // A touch on the pager resets the controller's auto swipe.
        mImagePager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mController.resetAutoSwipe();

                // Returning false leaves the touch to the pager, so swiping still works.
                return false;
            }
        });
        // callback for when a page is selected. At this point, the active indicator changes.
        mImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.setActive(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void showNextImage() {
        if (mImagePager == null || mImageAdapter == null) {
            return;
        }

        // Moves forward one page and wraps to the first after the last. With 3 images, position 1
        // goes to 2 and position 2 goes to 0.
        final int position = mImagePager.getCurrentItem() == mImageAdapter.getCount() - 1
                ? 0
                : mImagePager.getCurrentItem() + 1;
        mImagePager.setCurrentItem(position, true);
    }

    @Override
    public void prepareMap(final double lat, final double lng, @Nullable final String location, @Nullable String message) {
        mContent.setLayoutResource(R.layout.cue_view_upn_map);
        mContent.inflate();

        // The map fragment comes from the inflated map layout, so it is looked up by id in the
        // child fragment manager after inflate.
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cue_upn_map);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Marks the given point, with a title only when location is non-empty, and
                // animates the camera to bounds that CameraBounds builds around that point.
                final LatLng point = new LatLng(lat, lng);

                MarkerOptions options = new MarkerOptions()
                        .position(point);

                if (!TextUtils.isEmpty(location)) {
                    options.title(location);
                }

                googleMap.addMarker(options);
                googleMap.animateCamera(CameraBounds.circleBounds(requireContext(), point, 2000));
            }
        });
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Pager adapter that shows one image per URL string and builds each page on demand.
     */
    static final class ImageAdapter extends PagerAdapter {

        @NonNull
        private final LayoutInflater mInflater;
        @NonNull
        private final List<String> mImageUrls;

        ImageAdapter(@NonNull final Context context, @NonNull final List<String> urls) {
            mInflater = LayoutInflater.from(context);
            // Stores the caller's list without copying it, so later changes to that list change
            // getCount.
            mImageUrls = urls;
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches an object
            // only when both are the same view.
            return view.equals(object);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, @NonNull final Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View view = mInflater.inflate(R.layout.cue_view_upn_image, container, false);

            final ImageView imageView = view.findViewById(R.id.cue_upn_image);
            // Parses each string as a URI and hands it to setImageURI.
            imageView.setImageURI(Uri.parse(mImageUrls.get(position)));

            // The view is added to the container before it is returned, as PagerAdapter expects.
            container.addView(view);
            return view;
        }
    }
}
