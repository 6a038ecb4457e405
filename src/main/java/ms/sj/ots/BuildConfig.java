package ms.sj.ots;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
