/*
 * Holds the question, answer and explanation texts as public fields, plus a mutable expansion flag
 * that starts false; getType returns 0, the question row type.
 */
package com.melvotia.Iraqclass6pdf;

/**
 * One question of a book's answer sheet. isExpanded tells whether its explanation is shown.
 */
public class QAItem extends RecyclerViewItem {
    public String question;
    public String answer;
    public String explanation;
    public boolean isExpanded = false;

    public QAItem(String question, String answer, String explanation) {
        this.question = question;
        this.answer = answer;
        this.explanation = explanation;
    }

    @Override
    public int getType() {
        return 0;
    }
}
