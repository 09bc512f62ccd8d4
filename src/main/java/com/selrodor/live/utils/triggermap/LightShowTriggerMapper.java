package com.selrodor.live.utils.triggermap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps every trigger symbol of the data's light shows to its light show.
 */
public class LightShowTriggerMapper {

    @NonNull
    public Map<String, LightShow> mapTriggers(@NonNull CUEData data) {
        return mapServices(data.getServices() == null ? null : data.getServices().getLightShows());
    }

    /**
     * Keys each service by every symbol of its triggers; a later service wins a shared symbol.
     */
    @NonNull
    static <T extends CUETriggerable> Map<String, T> mapServices(@Nullable List<T> services) {
        Map<String, T> map = new HashMap<>();
        if (services == null) return map;
        for (T service : services) {
            CUETrigger[] triggers = service.getService().getTriggers();
            if (triggers == null) continue;
            for (CUETrigger trigger : triggers) {
                if (trigger.getSymbol() != null) {
                    map.put(trigger.getSymbol(), service);
                }
            }
        }
        return map;
    }
}
