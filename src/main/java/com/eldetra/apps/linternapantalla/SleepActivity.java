/*
 * Lets the user pick a sleep-timer length from a fixed list of minute values and hands it back to
 * the calling activity. The up and down arrows move one step through the list, update the label
 * and switch each arrow's icon on or off at the ends of the range. OK puts the chosen minutes in
 * the result and closes the screen.
 */
package com.eldetra.apps.linternapantalla;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class SleepActivity extends AppCompatActivity {
    // Selectable sleep times in minutes
    private final int[] sleepSteps = {0, 5, 10, 15, 30, 45, 60};
    /**
     * Index into sleepSteps. Both this and sleepTime start at 0 and move together, so sleepTime
     * stays equal to sleepSteps[stepIndex].
     */
    private int stepIndex;
    private int sleepTime;
    private TextView sleepTimeText;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);

        sleepTimeText = findViewById(R.id.sleep_time);
        increaseButton = findViewById(R.id.sleep_button_more);
        decreaseButton = findViewById(R.id.sleep_button_less);
        okButton = findViewById(R.id.btSleepOK);

        increaseButton.setOnClickListener(this::handleIncreaseClick);
        decreaseButton.setOnClickListener(this::handleDecreaseClick);
        okButton.setOnClickListener(this::handleOkClick);
    }

    /**
     * The caller reads the minutes from the "sleepTime" extra. 0 means the timer is off.
     */
    private void returnResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("sleepTime", sleepTime);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void handleIncreaseClick(View v) {
        increaseTime();
    }

    private void handleDecreaseClick(View v) {
        decreaseTime();
    }

    private void handleOkClick(View v) {
        returnResult();
    }

    public void decreaseTime() {
        // At 0 no step is taken, which keeps stepIndex from going below 0.
        if (sleepTime >= 1 && sleepTime < 61) {
            sleepTime = sleepSteps[--stepIndex];
            sleepTimeText.setText(sleepTime + " min");

            if (sleepTime == 0) {
                sleepTimeText.setText(R.string.sleepTimer_time_off);
                decreaseButton.setImageResource(R.drawable.ic_arrow_decrease_off);
            } else {
                sleepTimeText.setText(sleepTime + " min");
                // Stepping down from 60 lands on 45, so the increase arrow is turned back on
                // there.
                if (sleepTime == 45) {
                    increaseButton.setImageResource(R.drawable.ic_arrow_increase_on);
                }
            }
        }
    }

    public void increaseTime() {
        // At 60, the last entry, the guard stops ++stepIndex from passing the end of the array.
        if (sleepTime >= 0 && sleepTime < 60) {
            sleepTime = sleepSteps[++stepIndex];
            sleepTimeText.setText(sleepTime + " min");

            if (sleepTime == 60) {
                increaseButton.setImageResource(R.drawable.ic_arrow_increase_off);
            }

            // For example, from 0 one press moves to index 1 (5 min), so the decrease arrow
            // becomes active again.
            if (sleepTime == 5) {
                decreaseButton.setImageResource(R.drawable.ic_arrow_decrease_on);
            }
        }
    }
}
