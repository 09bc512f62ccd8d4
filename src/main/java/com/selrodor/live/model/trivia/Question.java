/*
 * Gson-mapped trivia question with its text, four answers, the correct answer as an int, and a
 * note; getAnswers gathers the four answers into one array.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

public class Question {

    @SerializedName("question")
    private String question;
    @SerializedName("answerOne")
    private String answerOne;
    @SerializedName("answerTwo")
    private String answerTwo;
    @SerializedName("answerThree")
    private String answerThree;
    @SerializedName("answerFour")
    private String answerFour;
    @SerializedName("correctAnswer")
    private int correctAnswer;
    @SerializedName("note")
    private String note;

    private String[] answers;

    public String getNote() {
        return note;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Built on the first call, with answerOne through answerFour at indexes 0 to 3; later calls
     * return that same array, so edits by a caller persist.
     */
    public String[] getAnswers() {
        if (answers == null) {
            answers = new String[4];
            answers[0] = answerOne;
            answers[1] = answerTwo;
            answers[2] = answerThree;
            answers[3] = answerFour;
        }
        return answers;
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }
}
