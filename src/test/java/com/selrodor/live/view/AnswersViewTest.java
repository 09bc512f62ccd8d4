/*
 * Tests of the trivia answer rows and of the maximum-score helper, under Robolectric. The listener
 * both records and highlights the tapped row, so only the view itself decides whether a later tap
 * is passed on.
 */
package com.selrodor.live.view;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.media.TriviaGameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A trivia question's answer check and scoring. */
@RunWith(RobolectricTestRunner.class)
public class AnswersViewTest {

    /**
     * Fails with a cast error if a row's background is not a ColorDrawable.
     */
    private static int color(AnswersView view, int row) {
        return ((ColorDrawable) view.getChildAt(row).getBackground()).getColor();
    }

    @Test
    public void onlyTheFirstTapSelectsAndTheResultMarksRightAndWrong() {
        AnswersView answers = new AnswersView(RuntimeEnvironment.getApplication(), null);
        List<Integer> selected = new ArrayList<>();
        answers.setOnAnswerViewListener(position -> {
            selected.add(position);
            answers.highlightSelected(position);
        });
        answers.setSelectedColor(0xFFFFC107);
        answers.setAnswers(new String[]{"Main", "Forest", "Beach", null});
        // 8 is View.GONE: a null answer hides its row rather than showing empty text.
        assertEquals(8, answers.getChildAt(3).getVisibility());
        answers.getChildAt(1).performClick();
        answers.getChildAt(2).performClick();
        // The tap on row 2 is ignored, so the listener saw only row 1.
        assertEquals(List.of(1), selected);
        assertEquals(0xFFFFC107, color(answers, 1));

        // Rows 0 and 1 get two different result colours, replacing row 1's selected colour.
        answers.showResult(1, 0);
        assertEquals(0xFF2E7D32, color(answers, 0));
        assertEquals(0xFFC62828, color(answers, 1));
        assertEquals("Beach", ((TextView) answers.getChildAt(2)).getText().toString());
    }

    @Test
    public void aGamesPointsAreSharedByItsQuestions() {
        TriviaGame game = new Gson().fromJson("{\"triviaQuestions\":[{},{},{},{}]}", TriviaGame.class);
        // Four questions share the total, 10000 / 4 = 2500 each, while a new empty TriviaGame
        // reports the whole 10000.
        assertEquals(2500, TriviaGameUtils.calculateMaxScore(game));
        assertEquals(10000, TriviaGameUtils.calculateMaxScore(new TriviaGame()));
    }
}
