package app.ui;

import z1.e_2;
import z1.f_2;

/** アプリ全体で1インスタンスのデータベースへの参照を保持する。 */
public final class DatabaseHolder {
    /**
     * 遅延初期化によりインスタンスを保持する。
     * インスタンス取得時点でHowmmApplicationが初期化済みであることを前提とする。
     */
    private static final e_2 lazyDatabase = f_2.a(DatabaseInitializer.INSTANCE);

    /**
     * データベースインスタンスを取得する。
     *
     * @return 唯一のデータベースインスタンス
     */
    public static HowmmDatabase getDatabase() { return (HowmmDatabase) lazyDatabase.getValue(); }
}
