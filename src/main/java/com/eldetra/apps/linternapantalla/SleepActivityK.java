/*
 * Lets the user pick a sleep timer length by stepping through a fixed list of minutes with
 * increase and decrease buttons. The chosen value is returned to the caller as the activity
 * result. sleepTime and selectedIndex move together from 0 and index 0, and the buttons switch to
 * disabled images at the ends of the list.
 */
package com.eldetra.apps.linternapantalla;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class SleepActivityK extends AppCompatActivity {

    /**
     * Values are in minutes, where 0 means off. selectedIndex is the position in this array that
     * sleepTime was last read from.
     */
    private final int[] sleepTimeOptions = { 0, 5, 10, 15, 30, 45, 60 };
    private int sleepTime;
    private TextView sleepTimeView;
    private ImageButton increaseTimeButton;
    private ImageButton decreaseTimeButton;
    private int selectedIndex;
    private Button okButton;

    private void returnSleepTime(){
        Intent returnIntent = new Intent();
        // Stored as an int under the key sleepTime; for example, three increases from the start
        // give 15.
        returnIntent.putExtra("sleepTime",sleepTime);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);

        sleepTimeView = findViewById(R.id.sleep_time);
        increaseTimeButton =  findViewById(R.id.sleep_button_more);
        decreaseTimeButton =  findViewById(R.id.sleep_button_less);
        okButton = findViewById(R.id.btSleepOK);

        increaseTimeButton.setOnClickListener(v->increaseSleepTime());
        decreaseTimeButton.setOnClickListener(v->decreaseSleepTime());
        okButton.setOnClickListener(v->returnSleepTime());
    }

    @SuppressLint("SetTextI18n")
    public void decreaseSleepTime() {
        if (1 <= sleepTime && sleepTime < 61) {
            // Steps back one entry, for example from 15 at index 3 to 10 at index 2. At 0 the
            // guard blocks further steps.
            sleepTime = sleepTimeOptions[--selectedIndex];

            sleepTimeView.setText(sleepTime + " min");

            if(sleepTime == 0){
                sleepTimeView.setText(R.string.sleepTimer_time_off);
                decreaseTimeButton.setImageResource(R.drawable.sleep_timer_button_remove_time_disabled);
            }else{
                sleepTimeView.setText(sleepTime + " min");
                // Moving down from 60 to 45 restores the enabled add image that was swapped to
                // disabled at the top end.
                if(sleepTime == 45){
                    increaseTimeButton.setImageResource(R.drawable.sleep_timer_button_add_time);
                }
            }

        }
    }

    @SuppressLint("SetTextI18n")
    public void increaseSleepTime() {
        if (0 <= sleepTime && sleepTime < 60) {
            sleepTime = sleepTimeOptions[++selectedIndex];

            sleepTimeView.setText(sleepTime + " min");

            if (sleepTime == 60) {
                increaseTimeButton.setImageResource(R.drawable.sleep_timer_button_add_time_disabled);
            }
            if (sleepTime == 5) {
                decreaseTimeButton.setImageResource(R.drawable.sleep_timer_button_remove_time);
            }
        }
    }

}
