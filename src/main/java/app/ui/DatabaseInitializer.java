package app.ui;

import jp.qualefen.noname.howmm.HowmmApplication;

import l2.i_2;
import l2.j_2;

/**
 * Factory passed to the lazy holder in DatabaseHolder, so it runs only when the database is first
 * requested.
 */
final class DatabaseInitializer extends j_2<HowmmDatabase>
                                        implements k2.a_2<HowmmDatabase> {
    /** 生成したインスタンス。 */
    public static final DatabaseInitializer INSTANCE = new DatabaseInitializer();

    DatabaseInitializer() { super(0); }

    @Override
    public HowmmDatabase b() {
        // Relies on HowmmApplication already being initialized by the time the first request
        // arrives.
        HowmmDatabase database = HowmmApplication.e.a();
        i_2.b(database);
        return database;
    }
}
