package com.mirino.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs commands in a root shell.
 */
public class Rooted {

    private static final String TAG = "com.mirino.utils." + Rooted.class.getSimpleName();

    /**
     * Runs the command as "su -c command", logs what it prints and waits for it to end.
     */
    public static void exec(String command) {
        try {
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                Log.i(TAG, line);
            }
            Log.i(TAG, command + " exited with " + process.waitFor());
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Failed to run " + command + ": " + e);
        }
    }
}
