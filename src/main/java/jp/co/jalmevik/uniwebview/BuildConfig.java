package jp.co.jalmevik.uniwebview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
