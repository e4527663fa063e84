// Replacement for FFmpegAndroid, whose ffmpeg binaries run only on Android devices: it runs the
// ffmpeg found on the PATH (Debian's package ffmpeg) with the given arguments off the main thread,
// and reports to the handler on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String binary;
    private volatile boolean running;

    /**
     * The context is unused here, while the library uses it to reach the binary it ships.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null)
            instance = new FFmpeg();
        return instance;
    }

    /**
     * This searches PATH where the library unpacks a binary shipped for the device's CPU. It never
     * throws FFmpegNotSupportedException, and when a binary is found it calls no handler method,
     * where the library reports onSuccess.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        binary = null;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File candidate = new File(dir, "ffmpeg");
            if (candidate.isFile() && candidate.canExecute()) {
                binary = candidate.getPath();
                break;
            }
        }
        if (binary == null)
            handler.onFailure();
    }

    public synchronized void execute(String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running)
            throw new FFmpegCommandAlreadyRunningException();
        running = true;
        final List<String> args = new ArrayList<String>();
        args.add(binary == null ? "ffmpeg" : binary);
        args.addAll(Arrays.asList(command));
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                    success = false;
                }
                final boolean succeeded = success;
                final String result = output.toString();
                running = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded)
                            handler.onSuccess(result);
                        else
                            handler.onFailure(result);
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
