package app.ui;

import jp.qualefen.noname.howmm.HowmmApplication;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Factory passed to the lazy holder in DatabaseHolder, so it runs only when the database is first
 * requested.
 */
final class DatabaseInitializer extends Lambda<AppPrefs>
                                        implements Function0<AppPrefs> {
    /** 生成したインスタンス。 */
    public static final DatabaseInitializer INSTANCE = new DatabaseInitializer();

    DatabaseInitializer() { super(0); }

    @Override
    public AppPrefs invoke() {
        // Relies on HowmmApplication already being initialized by the time the first request
        // arrives.
        AppPrefs database = HowmmApplication.Companion.getPrefs();
        Intrinsics.checkNotNull(database);
        return database;
    }
}
