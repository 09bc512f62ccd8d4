/*
 * Turns the codes the engine reports into CUETone values for observers. Each CUEData that
 * dataObserver receives on the main thread rebuilds two lookups: trigger symbol to service, and
 * demo symbol to show type. While the LiveData has active observers it is the engine's receiver,
 * and run looks the code up in both maps and posts a demo, service or empty tone. Both maps are
 * filled locally and only then assigned, so run never reads a half-built map.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.content.res.Resources;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tones the engine detects. While it is active it is the engine's receiver callback, and each
 * detected code is posted as a CUETone: a demo tone for a demo trigger symbol, a tone of the
 * service whose triggers hold the code, or an empty tone when none does.
 */
public class ToneLiveData extends MediatorLiveData<CUETone> implements CUEReceiverCallbackInterface {

    /**
     * The data's services by service id; read and rebuilt on the main thread.
     */
    final SparseArray<CUETriggerable> triggerables = new SparseArray<>();

    /**
     * Rebuilds the services and trigger symbols from each CUEData.
     */
    final Observer<CUEData> dataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(@Nullable CUEData cueData) {
            // A null CUEData leaves no services and only the resource demo symbols.
            setData(cueData);
        }
    };

    @NonNull
    private final Resources resources;

    // Replaced whole on each data change, and read on the engine's thread.
    private volatile Map<String, CUETriggerable> servicesByTrigger = Collections.emptyMap();
    private volatile Map<String, Integer> demoTypesByTrigger = Collections.emptyMap();

    ToneLiveData(@NonNull Application application) {
        // Taken from the Application, so the held Resources don't tie this LiveData to an
        // activity.
        resources = application.getResources();
        // Fills the resource demo symbols before any data arrives, so a code detected before the
        // first CUEData can still be a demo.
        setData(null);
    }

    @Override
    protected void onActive() {
        super.onActive();
        // Becomes the receiver only while someone observes, so detections aren't posted to a
        // LiveData that nobody watches.
        CUEEngine.getInstance().setReceiverCallback(this);
    }

    @Override
    protected void onInactive() {
        // Unregisters before the superclass call, the reverse of onActive's order.
        CUEEngine.getInstance().setReceiverCallback(null);
        super.onInactive();
    }

    @Override
    public void run(@NonNull String code) {
        // Each volatile map is read once, and a code may be found in both, when a demo symbol is
        // also a service trigger.
        CUETriggerable service = servicesByTrigger.get(code);
        Integer demoType = demoTypesByTrigger.get(code);
        // A demo symbol wins over a plain trigger: if the light-show demo symbol is also a
        // service's trigger, the tone is a demo of that service, not a fromTrigger tone.
        if (demoType != null) {
            // With no service for the symbol, typeOnly supplies a triggerable carrying only the
            // show type.
            postValue(CUETone.demo(service != null ? service : typeOnly(demoType), code, 0));
        } else if (service != null) {
            postValue(CUETone.fromTrigger(service, code, 0));
        } else {
            // Codes that match nothing still post a tone, so observers learn of them too.
            postValue(CUETone.empty(code));
        }
    }

    private void setData(@Nullable CUEData cueData) {
        // Cleared and refilled in place, unlike the two maps, so it may only be touched on the
        // main thread.
        triggerables.clear();
        // New maps rather than edits to the current ones, which run may be reading on the engine's
        // thread.
        Map<String, CUETriggerable> services = new HashMap<>();
        CUEServices cueServices = cueData != null ? cueData.getServices() : null;
        if (cueServices != null) {
            addServices(services, cueServices.getUpns());
            addServices(services, cueServices.getLightShows());
            addServices(services, cueServices.getSelfieCams());
            // A later list overwrites an earlier one on a shared symbol or id, so a trivia game
            // wins over a selfie cam, light show or UPN holding the same symbol.
            addServices(services, cueServices.getTriviaGames());
        }

        Map<String, Integer> demoTypes = new HashMap<>();
        // Each show type gets the symbols of a resource array, two single strings and the data's
        // own demo symbol if it has one.
        addDemoTriggers(demoTypes, CUETriggerable.TYPE_LIGHTSHOW, R.array.cue_demo_ls_trigger,
                R.string.cue_demo_ls_trigger_01, R.string.cue_demo_ls_trigger_03,
                cueData != null ? cueData.getDemoTriggerLightShow() : null);
        addDemoTriggers(demoTypes, CUETriggerable.TYPE_SELFIECAM, R.array.cue_demo_sc_trigger,
                R.string.cue_demo_sc_trigger_01, R.string.cue_demo_sc_trigger_03,
                cueData != null ? cueData.getDemoTriggerSelfieCam() : null);
        // Trivia is added last, so a symbol in more than one type's set is recorded as trivia.
        addDemoTriggers(demoTypes, CUETriggerable.TYPE_TRIVIA, R.array.cue_demo_trivia_trigger,
                R.string.cue_demo_trivia_trigger_01, R.string.cue_demo_trivia_trigger_03,
                cueData != null ? cueData.getDemoTriggerTrivia() : null);

        // Assigned only once complete; until then run keeps using the previous maps.
        servicesByTrigger = services;
        demoTypesByTrigger = demoTypes;
    }

    private void addServices(@NonNull Map<String, CUETriggerable> services,
                             @Nullable List<? extends CUETriggerable> list) {
        if (list == null) return;
        for (CUETriggerable triggerable : list) {
            CUEService service = triggerable.getService();
            // A later triggerable with the same service id replaces the earlier one.
            triggerables.put(service.getId(), triggerable);
            // A service without triggers is still indexed by id, but no code can match it.
            if (service.getTriggers() == null) continue;
            for (CUETrigger trigger : service.getTriggers()) {
                // Null symbols are skipped, as no detected code could match them.
                if (trigger.getSymbol() != null) {
                    services.put(trigger.getSymbol(), triggerable);
                }
            }
        }
    }

    private void addDemoTriggers(@NonNull Map<String, Integer> demoTypes, int type, int arrayId,
                                 int singleId, int tripleId, @Nullable String dataTrigger) {
        // All symbols in one call map to the same type, so their order here doesn't matter.
        for (String symbol : resources.getStringArray(arrayId)) {
            demoTypes.put(symbol, type);
        }
        demoTypes.put(resources.getString(singleId), type);
        demoTypes.put(resources.getString(tripleId), type);
        // A missing data symbol, as with no data at all, adds nothing.
        if (dataTrigger != null) {
            demoTypes.put(dataTrigger, type);
        }
    }

    /**
     * The demo of a show type whose symbol no service holds.
     */
    @NonNull
    private static CUETriggerable typeOnly(final int type) {
        // Built fresh for each demo code whose symbol no service holds.
        return new CUETriggerable() {
            @Override
            public int getType() {
                return type;
            }

            @Override
            public CUEService getService() {
                // Null marks that no service stands behind this demo.
                return null;
            }
        };
    }
}
