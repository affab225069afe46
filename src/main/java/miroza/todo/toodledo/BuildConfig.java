package miroza.todo.toodledo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
