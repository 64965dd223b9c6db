package solvotec.ecgemg.monitor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
