package app.ui;

import kotlin.Lazy;
import kotlin.LazyKt;

/** アプリ全体で1インスタンスのデータベースへの参照を保持する。 */
public final class DatabaseHolder {
    /**
     * 遅延初期化によりインスタンスを保持する。
     * インスタンス取得時点でHowmmApplicationが初期化済みであることを前提とする。
     */
    private static final Lazy<AppPrefs> lazyDatabase = LazyKt.lazy(DatabaseInitializer.INSTANCE);

    /**
     * データベースインスタンスを取得する。
     *
     * @return 唯一のデータベースインスタンス
     */
    public static AppPrefs getDatabase() { return lazyDatabase.getValue(); }
}
