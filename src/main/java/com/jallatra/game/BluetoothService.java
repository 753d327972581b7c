/*
 * Runs a Bluetooth Classic RFCOMM link between two phones for one match, shared through the
 * instance from get(). startServer or connectTo sets the role and opens a socket on a background
 * thread. onConnected then opens the streams, marks the link connected and starts a reader thread
 * that passes each received line to handle. Every listener callback is posted to the main thread
 * through the ui Handler. send writes newline-terminated text under writeLock, and close sets
 * closing first so that threads failing afterwards stay silent.
 */
package com.jallatra.game;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * Игра по Bluetooth Classic между двумя телефонами.
 * Один устройство работает хостом (слушает), второе — клиентом (подключается).
 * Ходы передаются текстом по сокету: "move:<поле>", "rematch", "bye".
 */
public class BluetoothService {

    /** Колбэки из фоновых потоков приходят в главный поток. */
    public interface Listener {
        /**
         * Each of these runs on the main thread, because every call site wraps it in ui.post.
         */
        void onConnected();
        void onMove(int cell);
        void onRematch();
        void onOpponentLeft(String message);
        void onFailed(String message);
    }

    /**
     * Used as the service record name when the host starts listening.
     */
    public static final String APP_NAME = "Candy Toe";
    /** Любой телефон должен иметь ОДИНАКОВЫЙ номер, чтобы узнать друг друга. */
    public static final UUID APP_UUID = UUID.fromString("7d2b1a4e-9c6f-4a3e-8e5f-1c0ffee12345");

    public static final int ROLE_HOST = 1;
    public static final int ROLE_GUEST = 2;

    /**
     * Created lazily by get() and dropped by reset(), so the next get() starts with no socket,
     * role or listener.
     */
    private static BluetoothService instance;
    /** Общий экземпляр на всё приложение. */
    public static synchronized BluetoothService get() {
        if (instance == null) instance = new BluetoothService();
        return instance;
    }
    /** Закрывает соединение и сбрасывает общий экземпляр. */
    public static synchronized void reset() {
        // Closes the connection before dropping the reference, so no socket outlives the instance.
        if (instance != null) { instance.close(); instance = null; }
    }

    /** Роль текущей сессии (хост/клиент). Меняется при повторном подключении. */
    public volatile int role = 0;
    /** Флаг активного соединения. */
    public volatile boolean connected = false;

    /**
     * Written by the UI and read inside posted runnables, so callers can swap or clear it at any
     * time; callbacks are skipped while it is null.
     */
    public volatile Listener listener;

    /**
     * Set by available(); pairedDevices, startServer, connectTo and enabled all read it, so
     * available() has to succeed first.
     */
    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private BufferedReader in;
    private OutputStream out;
    /**
     * Serializes writes so two concurrent send calls cannot interleave bytes within a line.
     */
    private final Object writeLock = new Object();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True once close() has started; blocking accept or read calls then throw, and this flag keeps
     * them from reporting that as a failure.
     */
    private volatile boolean closing = false;

    /** Доступен ли Bluetooth на этом телефоне вообще. */
    public boolean available(Context ctx) {
        // Looks up the adapter only once; later calls reuse the cached one even if a different
        // Context is passed.
        if (adapter == null) {
            Object mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mgr instanceof BluetoothManager) {
                adapter = ((BluetoothManager) mgr).getAdapter();
            }
        }
        return adapter != null;
    }

    /** Включён ли Bluetooth. */
    public boolean enabled() { return adapter != null && adapter.isEnabled(); }

    /** Уже сопряжённые устройства (туда можно подключаться). */
    public Set<BluetoothDevice> pairedDevices() {
        try {
            return adapter.getBondedDevices();
        } catch (SecurityException e) {
            // Callers get null rather than an empty set when the Bluetooth permission is missing.
            return null;
        }
    }

    /** Имя устройства без падения на SecurityException. */
    public String deviceName(BluetoothDevice d) {
        try {
            String n = d.getName();
            return n != null ? n : "устройство";
        } catch (SecurityException e) {
            return "устройство";
        }
    }

    /** Хост: начинает слушать входящее подключение (блокирующе, в фоне). */
    public void startServer() {
        role = ROLE_HOST;
        // Cleared so that errors from this new session are reported even after an earlier close().
        closing = false;
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, APP_UUID);
        } catch (IOException e) {
            fail("Не удалось создать игру: " + e.getMessage());
            return;
        } catch (SecurityException e) {
            fail("Нет разрешения на Bluetooth");
            return;
        }
        // accept() blocks until a guest connects, so it runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket = serverSocket.accept();
                    // The server socket is closed after the first guest, so no second opponent can
                    // join this session.
                    try { serverSocket.close(); } catch (IOException ignored) {}
                    onConnected(socket);
                } catch (IOException e) {
                    // If close() shut the server socket while waiting, accept throws but closing
                    // is true and nothing is reported.
                    if (!closing) fail("Ожидание игрока прервано");
                }
            }
        }, "bt-accept").start();
    }

    /** Гость: подключается к выбранному устройству (блокирующе, в фоне). */
    public void connectTo(final BluetoothDevice device) {
        role = ROLE_GUEST;
        closing = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Discovery is cancelled before connecting because an ongoing discovery slows
                    // down or disrupts RFCOMM connections.
                    try { adapter.cancelDiscovery(); } catch (SecurityException ignored) {}
                    socket = device.createRfcommSocketToServiceRecord(APP_UUID);
                    socket.connect();
                    onConnected(socket);
                } catch (IOException e) {
                    fail("Не удалось подключиться. Устройство далеко или игра не запущена");
                } catch (SecurityException e) {
                    fail("Нет разрешения на Bluetooth");
                }
            }
        }, "bt-connect").start();
    }

    /**
     * Runs on the accept or connect thread, not the main thread.
     */
    private void onConnected(BluetoothSocket s) {
        try {
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = s.getOutputStream();
        } catch (IOException e) {
            fail("Не удалось открыть потоки");
            return;
        }
        // Set only after both streams exist, so send never writes to a null stream while connected
        // is true.
        connected = true;
        // Поток ЧТЕНИЯ: ждём сообщения соперника и отдаём их в UI.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    // readLine returns null when the peer closes the socket, which ends the loop
                    // like an IOException does.
                    while ((line = in.readLine()) != null) {
                        handle(line.trim());
                    }
                } catch (IOException ignored) {}
                // Reached after any end of the stream; it reports a lost connection only if this
                // side did not close deliberately.
                if (!closing) {
                    connected = false;
                    ui.post(new Runnable() { public void run() {
                        if (listener != null) listener.onOpponentLeft("Соединение потеряно");
                    }});
                }
            }
        }, "bt-read").start();
        ui.post(new Runnable() { public void run() {
            if (listener != null) listener.onConnected();
        }});
    }

    /**
     * Runs on the reader thread; unknown messages are silently ignored.
     */
    private void handle(String msg) {
        if (msg.startsWith("move:")) {
            try {
                // For "move: 4", substring(5) gives " 4", which trims to 4; a non-numeric value is
                // dropped without any callback.
                final int cell = Integer.parseInt(msg.substring(5).trim());
                ui.post(new Runnable() { public void run() { if (listener != null) listener.onMove(cell); } });
            } catch (NumberFormatException ignored) {}
        } else if (msg.equals("rematch")) {
            ui.post(new Runnable() { public void run() { if (listener != null) listener.onRematch(); } });
        } else if (msg.equals("bye")) {
            // close() sets closing before the reader loop ends, so only "opponent left" is posted
            // and not also "connection lost".
            close();
            ui.post(new Runnable() { public void run() {
                if (listener != null) listener.onOpponentLeft("Соперник вышел из игры");
            }});
        }
    }

    /** Отправить сообщение сопернику. */
    public boolean send(String msg) {
        // Returns false immediately before onConnected or after close().
        if (!connected || out == null) return false;
        try {
            synchronized (writeLock) {
                // The newline terminates the message, because the other side reads with readLine.
                out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes first so that a failed setup leaves no half-open sockets, then reports on the main
     * thread.
     */
    private void fail(final String message) {
        close();
        ui.post(new Runnable() { public void run() {
            if (listener != null) listener.onFailed(message);
        }});
    }

    /** Закрыть всё соединение. */
    public void close() {
        // closing is set before the sockets are closed, so threads unblocked by the close see it
        // already set.
        closing = true;
        connected = false;
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        try { if (in != null) in.close(); } catch (IOException ignored) {}
        try { if (out != null) out.close(); } catch (IOException ignored) {}
    }
}
