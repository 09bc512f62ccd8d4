package com.selrodor.live.utils.triggermap;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.Map;

/**
 * Maps every trigger symbol of the data's trivia games to its game.
 */
public class TriviaGameTriggerMapper {

    @NonNull
    public Map<String, TriviaGame> mapTriggers(@NonNull CUEData data) {
        return LightShowTriggerMapper.mapServices(data.getServices() == null ? null : data.getServices().getTriviaGames());
    }
}
