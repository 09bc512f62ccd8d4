package com.selrodor.live.utils.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.selrodor.live.model.trivia.TriviaGame;

import java.util.List;

public final class TriviaGameUtils {

    /**
     * The points a whole game can give, shared equally by its questions.
     */
    static final int MAX_GAME_SCORE = 10000;

    private TriviaGameUtils() {
    }

    /**
     * @return the most one question can score: the game's points shared by its questions
     */
    public static int calculateMaxScore(@NonNull TriviaGame game) {
        List<?> questions = game.getQuestions();
        return questions == null || questions.isEmpty() ? MAX_GAME_SCORE : MAX_GAME_SCORE / questions.size();
    }

    public static void claimCoupon(@NonNull Context context, @NonNull String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
