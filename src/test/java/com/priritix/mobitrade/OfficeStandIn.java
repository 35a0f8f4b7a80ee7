/*
 * Runs the office server script as a child process for the tests and drives the app's queued
 * exchange tasks against it. start replaces any running server with a new one in the given mode
 * and blocks until the server prints its ready line. A daemon thread then copies every later
 * output line into calls, which called() searches. office, exchanged and connect build on start to
 * give a device that is configured or already exchanged. run and drain push the app's task queue
 * to completion, and count and one read the result through the app's raw query URI.
 */
package com.priritix.mobitrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts stubs/office/server.py on 127.0.0.1:8765, anew with its example office for each test, and runs the app's queued exchange tasks against it. */
final class OfficeStandIn {

    /**
     * The port comes from the STANDIN_PORT environment variable, with 8765 when that is unset.
     */
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STANDIN_PORT", "8765"));
    private static Process server;
    /**
     * Every output line the server has written after its ready line. The reader thread appends to
     * it, and called() reads it; both lock on the list itself.
     */
    static final List<String> calls = new ArrayList<>();

    static synchronized void start(int mode) throws Exception {
        // The previous server is stopped and waited for first, so its port is free before the new
        // process tries to bind it.
        if (server != null) { server.destroy(); server.waitFor(); }
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/office/server.py", "--port", String.valueOf(PORT),
                "--user", "mobit", "--password", "mobit", "--mode", String.valueOf(mode));
        // Merging stderr into stdout lets the single reader see error output as well, and keeps
        // the child from stalling on a full stderr pipe that nobody reads.
        pb.redirectErrorStream(true);
        server = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints its first line. null means the process ended
        // before it was ready; any other first line that does not begin with "listening" also
        // counts as a failed start.
        String first = out.readLine();
        if (first == null || !first.startsWith("listening")) throw new IllegalStateException("stand-in did not start: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) synchronized (calls) { calls.add(l); }
            } catch (Exception ignored) { }
        });
        // Being a daemon, the reader thread cannot keep the JVM alive once the tests are over.
        reader.setDaemon(true);
        reader.start();
        // The hook reads the server field when it runs, so at JVM exit it stops whichever process
        // is current at that moment.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
    }

    /** A device connected to the stand-in, started in this user mode. */
    static Application office(int mode) throws Exception {
        // The device is set up first, then the server is started, and the connection settings are
        // written last, pointing at that server.
        Application app = DeviceSetup.device();
        start(mode);
        connect(app);
        return app;
    }

    /** The main screen after a first exchange with the stand-in in this user mode. */
    static MainActivity exchanged(int mode) throws Exception {
        Application app = office(mode);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(app, "StandardExchange", "");
        return main;
    }

    /** The connection settings as the settings screen stores them, manual flag on. */
    static void connect(Application app) {
        // The user and password written here are the same ones passed to the server in start, and
        // the port is the same PORT.
        MyPreferences p = new MyPreferences();
        p.setBoolean(app, "inetsettingsmanual", true);
        p.setString(app, MyPreferences.APP_PREFERENCES_INETSERVER, "http://127.0.0.1");
        p.setString(app, MyPreferences.APP_PREFERENCES_INETPORT, String.valueOf(PORT));
        p.setString(app, MyPreferences.APP_PREFERENCES_INETDATA, "/mt/ws");
        p.setString(app, MyPreferences.APP_PREFERENCES_INETUSER, "mobit");
        p.setString(app, MyPreferences.APP_PREFERENCES_INETPASSWD, "mobit");
    }

    /** Queues a task as the screens do and runs the queue until every task is done. */
    static void run(Application app, String command, String parameter4) throws Exception {
        // The territory comes from preferences, with "" when none has been chosen yet. The three
        // zeros and the last "" are passed as the screens pass them.
        new RunExchange().addQuenie(app, "", command, new MyPreferences().getString(app, MyPreferences.APP_PREFERENCES_TERRITORY, ""), 0, 0, 0, parameter4, "");
        // onReceive2 starts the queue. Its work arrives as ExService intents, which drain then
        // runs.
        new RunExchange().onReceive2(app);
        drain(app);
    }

    /** Starts each ExService intent the app sent and idles the main looper until the queue and the exchange are done. */
    static void drain(Application app) throws Exception {
        // Overall deadline of 120 s. quiet counts consecutive rounds with nothing left to do.
        long end = System.currentTimeMillis() + 120000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService pops the intent, so any started service that is not ExService
            // is consumed and dropped.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ExService.class.getName())) {
                // The ExService intent runs synchronously on this thread. Running it can queue
                // more services, so the idle counter starts over.
                Robolectric.buildService(ExService.class, next).create().startCommand(0, 1);
                quiet = 0;
                continue;
            }
            // A round is quiet only when no reptask row is left undone and the exchange status
            // flag is off. The method returns after 21 quiet rounds in a row, about 21 × 50 ms ≈ 1
            // s, which leaves time for work that is posted late.
            if (pending(app) == 0 && !new MTUtils().exchageGetStatus(app)) {
                if (++quiet > 20) return;
            } else quiet = 0;
            Thread.sleep(50);
        }
        throw new AssertionError("exchange did not finish");
    }

    static int pending(Application app) {
        // reptask rows whose isdone is 0 are the tasks still waiting in the queue.
        return count(app, "SELECT _id FROM reptask WHERE isdone = 0");
    }

    static int count(Application app, String sql) {
        // The SQL is passed as the selection to the app's raw query URI, and the result is the
        // number of rows returned. Tests also pass UPDATE statements here and ignore the count.
        Cursor c = app.getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String one(Application app, String sql) {
        Cursor c = app.getContentResolver().query(MainActivity.URIrawquery, null, sql, null, null);
        // The first column of the first row, or null when the query returns no rows.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static boolean called(String method) {
        synchronized (calls) {
            // A plain substring match against any logged line, so a short pattern can match many
            // kinds of call.
            for (String l : calls) if (l.contains(method)) return true;
        }
        return false;
    }
}
