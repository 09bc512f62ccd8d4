/*
 * Prepares a demo trigger for one show type. On the disk executor it resolves the trigger symbol,
 * builds the URI of a bundled raw resource, finds the service whose triggers contain that symbol
 * and counts its cached media URLs, then posts the URI. The static helpers take the repository
 * instance to reach the application context. The symbol and the URI both branch on the show type
 * and on the data's single-trigger flag.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.media.CacheUrls;
import com.selrodor.live.viewmodel.ResultLiveData;

import java.util.List;
import java.util.Set;

public class DemoTriggerRepository {
    private final Context appContext;

    public DemoTriggerRepository(Context context) {
        // Holding only the application context means the repository never keeps a caller's
        // activity alive.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns a new LiveData for each call. Null is posted only for a show type other than selfie
     * cam, light show or trivia, because getDemoSymbol returns a resource string for those three
     * when the data has no override.
     */
    @NonNull
    public LiveData<Uri> loadDemoTrigger(@NonNull final DemoTriggerRequest request) {
        final CUEData data = request.data;
        final int showType = request.showType;

        final ResultLiveData<Uri> liveData = new ResultLiveData<>();

        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                final String symbol = getDemoSymbol(DemoTriggerRepository.this, data, showType);
                if (symbol == null) {
                    liveData.postValue(null);
                    return;
                }

                final Uri uri = getDemoUri(DemoTriggerRepository.this, data, showType);

                // cacheDemoUrls runs before the post, so observers get the URI only after it has
                // returned.
                cacheDemoUrls(DemoTriggerRepository.this, data, showType, symbol);

                liveData.postValue(uri);
            }
        });

        return liveData;
    }

    /**
     * Prefers the symbol configured in CUEData for the show type. When that is null, it falls back
     * to a string resource: the _01 variant when the data says single trigger, the _03 variant
     * otherwise. Any other show type returns null.
     */
    static String getDemoSymbol(DemoTriggerRepository demoTriggerRepository, CUEData data, int demoShow) {
        String demoTrigger = null;

        switch (demoShow) {
            case CUETriggerable.TYPE_SELFIECAM: {
                demoTrigger = data.getDemoTriggerSelfieCam();

                if (demoTrigger == null) {
                    if (data.isDemoTriggerSingle()) {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_sc_trigger_01);
                    } else {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_sc_trigger_03);
                    }
                }
                break;
            }
            case CUETriggerable.TYPE_LIGHTSHOW: {
                demoTrigger = data.getDemoTriggerLightShow();

                if (demoTrigger == null) {
                    if (data.isDemoTriggerSingle()) {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_ls_trigger_01);
                    } else {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_ls_trigger_03);
                    }
                }
                break;
            }
            case CUETriggerable.TYPE_TRIVIA: {
                demoTrigger = data.getDemoTriggerTrivia();

                if (demoTrigger == null) {
                    if (data.isDemoTriggerSingle()) {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_trivia_trigger_01);
                    } else {
                        demoTrigger = demoTriggerRepository.appContext.getString(R.string.cue_demo_trivia_trigger_03);
                    }
                }
                break;
            }
            default: {
                // nothing
            }
        }

        return demoTrigger;
    }

    /**
     * Builds an android.resource URI from the package name and a raw resource id. It picks the _01
     * or _03 file using the same single-trigger flag as getDemoSymbol. Unknown show types fall
     * back to the light show files, although loadDemoTrigger stops before reaching here for them.
     */
    static Uri getDemoUri(DemoTriggerRepository demoTriggerRepository, CUEData cueData, int demoShow) {
        Uri uri;

        switch (demoShow) {
            case CUETriggerable.TYPE_SELFIECAM: {
                if (cueData.isDemoTriggerSingle()) {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_sc_trigger_01);
                } else {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_sc_trigger_03);
                }
                break;
            }
            case CUETriggerable.TYPE_LIGHTSHOW: {
                if (cueData.isDemoTriggerSingle()) {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_ls_trigger_01);
                } else {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_ls_trigger_03);
                }
                break;
            }
            case CUETriggerable.TYPE_TRIVIA: {
                if (cueData.isDemoTriggerSingle()) {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_trivia_trigger_01);
                } else {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_trivia_trigger_03);
                }
                break;
            }
            default: {
                if (cueData.isDemoTriggerSingle()) {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_ls_trigger_01);
                } else {
                    uri = Uri.parse("android.resource://" + demoTriggerRepository.appContext.getPackageName() + "/" + R.raw.demo_ls_trigger_03);
                }
            }
        }

        return uri;
    }

    /**
     * Picks the service list for the show type and takes the first service that has a trigger
     * whose symbol equals the given one. Nothing is counted when services is null, when the type
     * is unknown, or when no trigger matches, because demoTrigger then stays null and no
     * instanceof branch matches.
     */
    static void cacheDemoUrls(DemoTriggerRepository demoTriggerRepository, CUEData cueData, int demoShow, String symbol) {
        CUETriggerable demoTrigger = null;

        CUEServices services = cueData.getServices();
        if (services != null) {
            List<? extends CUETriggerable> list;

            switch (demoShow) {
                case CUETriggerable.TYPE_SELFIECAM: {
                    list = services.getSelfieCams();
                    break;
                }
                case CUETriggerable.TYPE_LIGHTSHOW: {
                    list = services.getLightShows();
                    break;
                }
                case CUETriggerable.TYPE_TRIVIA: {
                    list = services.getTriviaGames();
                    break;
                }
                default: {
                    return;
                }
            }

            // ok is set only on an exact string match, and the outer break keeps the first
            // matching service in list order.
            for (CUETriggerable service : list) {
                boolean ok = false;
                for (CUETrigger trigger : service.getService().getTriggers()) {
                    if (trigger.getSymbol().equals(symbol)) {
                        ok = true;
                        break;
                    }
                }

                if (ok) {
                    demoTrigger = service;
                    break;
                }
            }
        }

        Set<String> urls;
        // The runtime class of the matched service picks which URL collector runs.
        if (demoTrigger instanceof LightShow) {
            urls = CacheUrls.collectLightShowUrls(demoTriggerRepository.appContext, (LightShow) demoTrigger);
        } else if (demoTrigger instanceof SelfieCam) {
            urls = CacheUrls.collectSelfieUrls(demoTriggerRepository.appContext, (SelfieCam) demoTrigger);
        } else if (demoTrigger instanceof TriviaGame) {
            urls = CacheUrls.collectTriviaUrls(demoTriggerRepository.appContext, (TriviaGame) demoTrigger);
        } else {
            return;
        }

        CacheUrls.countCachedUrls(demoTriggerRepository.appContext, urls);
    }

    /**
     * Carries the input for loadDemoTrigger; the outer class reads its private fields directly.
     */
    public static class DemoTriggerRequest {
        @NonNull
        private final CUEData data;
        private final int showType;

        public DemoTriggerRequest(@NonNull CUEData data, int showType) {
            this.data = data;
            this.showType = showType;
        }
    }
}
