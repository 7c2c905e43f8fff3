/*
 * Supplies the value for the lazy holder in DatabaseHolder: returns the application companion's
 * preferences object, throwing NullPointerException if it is still null on first request.
 */
package app.ui;

import jp.qualefen.noname.howmm.HowmmApplication;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

final class DatabaseInitializer implements Function0<AppPrefs> {
    /** 生成したインスタンス。 */
    public static final DatabaseInitializer INSTANCE = new DatabaseInitializer();

    private DatabaseInitializer() {}

    @Override
    public AppPrefs invoke() {
        AppPrefs database = HowmmApplication.Companion.getPrefs();
        Objects.requireNonNull(database);
        return database;
    }
}
