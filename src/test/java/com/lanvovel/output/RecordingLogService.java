package com.lanvovel.output;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the warnings and errors that outputs report to their client.
 */
public class RecordingLogService implements ILogService {

    public final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void info(String str) {
    }

    @Override
    public void warn(String str) {
        messages.add(str);
    }

    @Override
    public void error(String str) {
        messages.add(str);
    }
}
