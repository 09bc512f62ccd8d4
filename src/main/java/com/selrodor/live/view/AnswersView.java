/*
 * Vertical list of four answer rows, built in the constructor and reused for every question.
 * setAnswers fills the rows and reopens selection. A tap only reports its position to the listener
 * while selection is open, and selection closes when the host calls highlightSelected or
 * showResult. Colours are plain backgrounds that each setAnswers resets to the neutral one.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A trivia question's answers, one row each. The first tap selects an answer; later taps are
 * ignored until the next answers are set. showResult marks the correct answer and a wrong pick.
 */
public class AnswersView extends LinearLayout {

    public interface AnswerSelectionListener {
        void onAnswerSelected(int position);
    }

    private static final int ANSWER_ROWS = 4;
    private static final int ANSWER_COLOR = Color.parseColor("#424242");
    private static final int CORRECT_COLOR = Color.parseColor("#2E7D32");
    private static final int INCORRECT_COLOR = Color.parseColor("#C62828");

    private AnswerSelectionListener listener;
    private int selectedColor = Color.parseColor("#1565C0");
    private boolean selectable;

    public AnswersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // Each row captures its own index, so the listener receives 0 to 3 whichever rows are
        // visible.
        for (int i = 0; i < ANSWER_ROWS; i++) {
            final int position = i;
            TextView answer = new TextView(context);
            answer.setGravity(Gravity.CENTER);
            answer.setTextColor(Color.WHITE);
            answer.setPadding(padding, padding, padding, padding);
            answer.setOnClickListener(v -> {
                if (selectable && listener != null) {
                    listener.onAnswerSelected(position);
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, padding / 2, 0, padding / 2);
            addView(answer, params);
        }
    }

    public void setOnAnswerViewListener(AnswerSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    /**
     * Shows the answers, hiding the rows of missing ones, and makes them selectable again.
     */
    public void setAnswers(String[] answers) {
        for (int i = 0; i < ANSWER_ROWS; i++) {
            TextView row = (TextView) getChildAt(i);
            // With fewer than four answers the remaining rows are GONE, and a null entry hides its
            // row too. Answers past the fourth are ignored, and a null array throws.
            String answer = i < answers.length ? answers[i] : null;
            row.setText(answer);
            row.setVisibility(answer == null ? GONE : VISIBLE);
            // Resetting the background clears the highlight and result colours left from the
            // previous question.
            row.setBackgroundColor(ANSWER_COLOR);
        }
        selectable = true;
    }

    public void highlightSelected(int position) {
        selectable = false;
        // position must be 0 to 3, because getChildAt returns null for any other index.
        getChildAt(position).setBackgroundColor(selectedColor);
    }

    public void showResult(int selected, int correct) {
        selectable = false;
        // Indices outside 0 to 3, such as -1, are skipped, so passing -1 as selected only reveals
        // the correct row. When selected equals correct, only green is painted.
        if (selected >= 0 && selected < ANSWER_ROWS && selected != correct) {
            getChildAt(selected).setBackgroundColor(INCORRECT_COLOR);
        }
        if (correct >= 0 && correct < ANSWER_ROWS) {
            getChildAt(correct).setBackgroundColor(CORRECT_COLOR);
        }
    }
}
