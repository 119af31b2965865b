// Stand-in for Crashlytics Answers' level-end event: holds what it is given.
package com.crashlytics.android.answers;

public class LevelEndEvent {

    public String levelName;
    public Number score;
    public boolean success;

    public LevelEndEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }

    public LevelEndEvent putScore(Number score) {
        this.score = score;
        return this;
    }

    public LevelEndEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
