/*
 * Starts a match screen by turning the launching intent's mode string and tournament or champion
 * extras into a GameView. System Back goes to the view's menu action, and pausing schedules a
 * cloud save upload.
 */
package com.jallatra.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Экран партии: режим и параметры приходят в extras от меню или BluetoothActivity. */
public class GameActivity extends Activity {

    GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        String m = it.getStringExtra("mode");
        // A missing or unknown mode string falls back to local play; for example, null gives
        // MODE_LOCAL.
        int mode = "ai".equals(m) ? GameView.MODE_AI
                : "online".equals(m) ? GameView.MODE_ONLINE
                : "bt".equals(m) ? GameView.MODE_BT
                : GameView.MODE_LOCAL;
        // Absent extras default to level 0, no tournament, null champion names and champMi -1.
        gameView = new GameView(this, mode, it.getIntExtra("level", 0),
                it.getBooleanExtra("tournament", false), it.getStringExtra("champA"),
                it.getStringExtra("champB"), it.getIntExtra("champMi", -1));
        setContentView(gameView);
    }

    /** Системное «назад» = кнопка «В меню» (онлайн-поиск при этом отменяется). */
    @Override public void onBackPressed() {
        gameView.onMenuPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        CloudSave.pushSoon(this);
    }
}
