/*
 * Drives Bluetooth play end to end under Robolectric, with the shadow adapter's sockets standing
 * in for the other phone. The test writes newline-ended UTF-8 lines (move:N, rematch, bye) into a
 * socket's input feeder and reads what the app sent from that socket's output sink. The @Before
 * step resets the shared BluetoothService, turns the adapter on and builds one named peer device.
 * link has to run on the socket the app actually uses before peerSends or fromUs are touched.
 * ClosingSocket is registered through @Config, so every BluetoothSocket in these tests closes its
 * feeder too.
 */
package com.jallatra.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** Bluetooth play; Robolectric's Bluetooth shadows are the other phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = BluetoothTest.ClosingSocket.class)
public class BluetoothTest {
    /** As on a phone, closing the socket ends a read that waits on it (the shadow's close does not). */
    @Implements(BluetoothSocket.class)
    public static class ClosingSocket extends ShadowBluetoothSocket {
        /**
         * super.close() runs first so the shadow's own closing is unchanged; only then is the
         * feeder closed, which is what lets a blocked read on our side return.
         */
        @Implementation @Override protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
        }
    }

    /**
     * Shadow settings made on this adapter (enabled, bonded devices, supported) are what the
     * screens under test see.
     */
    BluetoothAdapter adapter;
    BluetoothDevice peer;
    /**
     * Null until link runs; bytes written here become the input stream of the linked socket.
     */
    OutputStream toUs;                       // what the peer sends
    /**
     * Reading this as UTF-8 lines gives one message per readLine, in the order the app wrote them.
     */
    BufferedReader fromUs;                   // what we send

    /**
     * The service is reached through the static BluetoothService.get(), so it is reset first and
     * one test's socket or connected state cannot carry into the next.
     */
    @Before public void bluetoothOn() {
        BluetoothService.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The one device that plays the other phone; its name is the label the join list is
        // expected to show.
        peer = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(peer).setName("Телефон Бори");
    }

    /**
     * For the host this is the socket the server shadow hands back on deviceConnected. For the
     * joiner it is the service's socket field, read after the device was tapped.
     */
    void link(BluetoothSocket s) {
        toUs = shadowOf(s).getInputStreamFeeder();
        fromUs = new BufferedReader(new InputStreamReader(shadowOf(s).getOutputStreamSink(), StandardCharsets.UTF_8));
    }

    /**
     * The trailing newline ends the message for a line reader, and the flush pushes the bytes to
     * the feeder before the test starts waiting on the board.
     */
    void peerSends(String line) throws Exception {
        toUs.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        toUs.flush();
    }

    /**
     * setup() takes the activity through create, start and resume, and its view is drawn once
     * before any tap looks for a button.
     */
    static BluetoothActivity screen(Intent it) {
        BluetoothActivity b = Robolectric.buildActivity(BluetoothActivity.class, it).setup().get();
        Ui.draw(b.btView);
        return b;
    }

    /** The game BluetoothActivity opened once the link was up. */
    static GameView game(BluetoothActivity b) {
        // The Bluetooth screen must have started a game with mode "bt" and finished itself. The
        // GameActivity is then built from that same intent and drawn.
        Ui.until(() -> Ui.nextStartedGame(b) != null);
        assertEquals("bt", Ui.lastStarted.getStringExtra("mode"));
        assertTrue(b.isFinishing());
        GameView g = GameTest.game(Ui.lastStarted);
        Ui.draw(g);
        return g;
    }

    /**
     * Host side: after "create game" the first label becomes the cancel button while waiting. The
     * private serverSocket is read by name and the peer is connected through its shadow. The host
     * plays X, so myPiece is 1.
     */
    @Test public void hostWaitsPlaysRematchesAndPeerLeaves() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity m = Ui.menu();
        Ui.tap(m.menuView, "Мультиплеер");
        Ui.tap(m.menuView, "По Bluetooth");
        BluetoothActivity b = screen(Ui.nextStarted(m));
        Ui.tap(b.btView, "Создать игру");
        assertEquals("Отмена", Ui.labels(b.btView)[0]);
        BluetoothServerSocket server = (BluetoothServerSocket) Ui.get(BluetoothService.get(), "serverSocket");
        link(shadowOf(server).deviceConnected(peer));
        GameView g = game(b);
        assertEquals(1, g.myPiece);

        // Trace: we put X at 4, the peer O at 0, we X at 2, the peer O at 1, we X at 6, which
        // completes the 2-4-6 diagonal. Only move:4 is read now; move:2 and move:6 wait in the
        // sink and are read after the rematch tap.
        GameTest.tapCell(g, 4);
        assertEquals("move:4", fromUs.readLine());
        peerSends("move:0");
        // Peer moves arrive through the socket, so the test waits until O (2) shows on that cell
        // before tapping again.
        Ui.until(() -> g.logic.board[0] == 2);
        GameTest.tapCell(g, 2);
        peerSends("move:1");
        Ui.until(() -> g.logic.board[1] == 2);
        GameTest.tapCell(g, 6);
        assertEquals(1, g.endResult);
        // One finished Bluetooth game has been counted.
        assertEquals(1, Settings.btGames);

        Ui.advance(1200);                    // «Ещё раз» on both phones: a new match, the score kept
        Ui.touch(g, g.btnAgain.rect.centerX(), g.btnAgain.rect.centerY());
        assertEquals(Arrays.asList("move:2", "move:6", "rematch"),
                Arrays.asList(fromUs.readLine(), fromUs.readLine(), fromUs.readLine()));
        // Our rematch alone does not restart the match; the result stays until the peer's rematch
        // arrives.
        assertEquals(1, g.endResult);
        peerSends("rematch");
        Ui.until(() -> g.endResult == 0);
        // Cells hold only 0, 1 or 2, so a sum of 0 means all nine cells are empty.
        assertEquals(0, Arrays.stream(g.logic.board).sum());
        assertEquals(1, g.scoreX);

        peerSends("bye");                    // the peer leaves
        // The peer's bye closes the game activity and shows a toast.
        Ui.until(() -> ((GameActivity) g.getContext()).isFinishing());
        assertEquals("Соперник вышел из игры", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joiner side: with one bonded device the list's first two labels are that device's name and
     * the back button. Tapping the name connects and opens the game, where we play O (2).
     */
    @Test public void joinListsPairedPhonesConnectsAndSaysBye() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        BluetoothActivity b = screen(new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class));
        Ui.tap(b.btView, "Подключиться");
        assertEquals(Arrays.asList("Телефон Бори", "Назад"), Arrays.asList(Ui.labels(b.btView)).subList(0, 2));
        Ui.tap(b.btView, "Телефон Бори");
        GameView g = game(b);
        assertEquals(2, g.myPiece);
        link((BluetoothSocket) Ui.get(BluetoothService.get(), "socket"));

        // Trace: the peer's X goes to 4, 2 and 6 and ours to 0 and 1. endResult 1 then means X won
        // even though we lost, since endResult names the winning piece.
        peerSends("move:4");                 // X moves first: the peer
        Ui.until(() -> g.logic.board[4] == 1);
        GameTest.tapCell(g, 0);
        assertEquals("move:0", fromUs.readLine());
        peerSends("move:2");
        Ui.until(() -> g.logic.board[2] == 1);
        GameTest.tapCell(g, 1);
        peerSends("move:6");
        Ui.until(() -> g.endResult == 1);

        Ui.advance(1200);                    // «В меню» says goodbye
        Ui.touch(g, g.btnMenu.rect.centerX(), g.btnMenu.rect.centerY());
        // move:1 was never read, so it comes before the bye that the menu button sends. After the
        // bye the service is no longer connected.
        assertEquals("move:1", fromUs.readLine());
        assertEquals("bye", fromUs.readLine());
        assertTrue(((GameActivity) g.getContext()).isFinishing());
        assertFalse(BluetoothService.get().connected);
    }

    /**
     * With the adapter disabled, the status field holds the "off" message, slot 2 is the back
     * button and slot 0 has no label. After the activity is destroyed, a new screen with Bluetooth
     * unsupported shows the "no Bluetooth" message.
     */
    @Test public void bluetoothOffOrMissingIsSaid() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), BluetoothActivity.class);
        shadowOf(adapter).setEnabled(false);
        ActivityController<BluetoothActivity> c = Robolectric.buildActivity(BluetoothActivity.class, it).setup();
        BluetoothActivity b = c.get();
        Ui.draw(b.btView);
        assertEquals("Bluetooth выключен — включите его в настройках", Ui.get(b.btView, "status"));
        assertEquals("Назад", Ui.labels(b.btView)[2]);
        assertNull(Ui.labels(b.btView)[0]);

        c.pause().stop().destroy();          // leaving the screen drops the service and its adapter
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        b = screen(it);
        assertEquals("На этом телефоне нет Bluetooth", Ui.get(b.btView, "status"));
        assertNull(Ui.labels(b.btView)[0]);
    }
}
