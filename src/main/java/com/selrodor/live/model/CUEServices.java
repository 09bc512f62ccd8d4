/*
 * Groups four optional lists read from JSON: upns, trivia games, light shows and selfie cams. Each
 * getter returns null when its key was missing, and otherwise a read-only view over the stored
 * list. The view blocks callers from adding or removing items, but it is not a snapshot, and the
 * list elements themselves are shared.
 */
package com.selrodor.live.model;

import androidx.annotation.Nullable;

import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.upn.CUEUpn;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class CUEServices {

    @SerializedName("upns")
    @Nullable
    private List<CUEUpn> upns;
    @SerializedName("triviaGames")
    @Nullable
    private List<TriviaGame> triviaGames;
    @SerializedName("lightShows")
    @Nullable
    private List<LightShow> lightShows;
    @SerializedName("selfieCams")
    @Nullable
    private List<SelfieCam> selfieCams;

    @Nullable
    public List<SelfieCam> getSelfieCams() {
        if (selfieCams != null) {
            // A new view wraps the list on every call; calling add, remove or set on it throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(selfieCams);
        } else {
            return null;
        }
    }

    @Nullable
    public List<LightShow> getLightShows() {
        if (lightShows != null) {
            return Collections.unmodifiableList(lightShows);
        } else {
            return null;
        }
    }

    @Nullable
    public List<TriviaGame> getTriviaGames() {
        if (triviaGames != null) {
            return Collections.unmodifiableList(triviaGames);
        } else {
            return null;
        }
    }

    @Nullable
    public List<CUEUpn> getUpns() {
        if (upns != null) {
            return Collections.unmodifiableList(upns);
        } else {
            return null;
        }
    }
}
