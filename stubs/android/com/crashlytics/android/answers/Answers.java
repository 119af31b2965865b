// Stand-in for Crashlytics Answers: records the events it is given, sends nothing.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers instance = new Answers();

    public final List<LevelEndEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logLevelEnd(LevelEndEvent event) {
        events.add(event);
    }
}
