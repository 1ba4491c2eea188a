package com.renbera;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start command's entry point (run only by ./start, not by the test run): launches Main as the launcher does,
 * prints the visible texts of each screen and saves its picture under target/screens/, tapping in turn the labels
 * listed in target/start-labels.txt (one a line; "back" presses Back).
 */
@RunWith(com.renbera.AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver();
        // The launch is step 0, and its picture is 00.png.
        show(app, app.launch(AppDriver.launcherIntent()), 0, "launch");
        List<String> labels = Files.readAllLines(Paths.get("target/start-labels.txt"), StandardCharsets.UTF_8);
        int step = 0;
        for (String label : labels) {
            // Blank lines are skipped and not counted, so picture numbers follow the non-blank
            // labels.
            if (label.isEmpty()) continue;
            step++;
            // Only "back" in lower case presses Back; any other line is a label matched ignoring
            // case.
            show(app, label.equals("back") ? app.back() : app.tap(label), step, label);
        }
    }

    private static void show(AppDriver app, Activity top, int step, String action) throws Exception {
        System.out.println("==== " + step + ": after " + action + " -> " + (top == null ? "(app closed)" : top.getClass().getSimpleName()));
        if (top == null) return;
        for (String text : app.texts()) System.out.println("  " + text.replace("\n", "\n  "));
        for (android.content.Intent intent : app.outside) System.out.println("  (opened outside the app: " + intent + ")");
        // Cleared so that each outside intent is printed once, after the step that opened it.
        app.outside.clear();
        // Two digits, step 3 giving 03.png, so pictures sort in step order up to 99.
        System.out.println("  picture: " + app.snapshot(String.format("%02d", step)));
    }
}
