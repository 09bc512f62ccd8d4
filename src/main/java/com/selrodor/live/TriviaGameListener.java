package com.selrodor.live;

/**
 * Optional host callbacks of a trivia game.
 */
public interface TriviaGameListener {
    void onTriviaGameCanceled();

    void onTriviaGameEnded(boolean winner);
}
