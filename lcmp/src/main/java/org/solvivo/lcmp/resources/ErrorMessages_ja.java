/*
 * Supplies Japanese text for the same set of result-code keys as the English table. It extends the
 * English bundle, but only the table below feeds lookups, so any Japanese entry missing here would
 * come from the English bundle only through ResourceBundle parent chaining.
 */
package org.solvivo.lcmp.resources;

/**
 * <P>ErrorMessages_ja resource
 */
public class ErrorMessages_ja extends ErrorMessages {

    /**
     * The static field contents here hides the parent's field of the same name, so this returns
     * the Japanese table alone.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Every key in the English table has an entry here, so a Japanese lookup never has to fall
     * back for a known code.
     */
    static final Object[][] contents = {
        {"-1", "未定義のエラー"},
        {"0", "正常終了"},
        {"1", "オペレーションエラー"},
        {"2", "プロトコルエラー"},
        {"3", "未サポートの Control"},
        {"4", "未サポートのオペレーション"},
        {"10", "認証エラー"},
        {"11", "未サポートの認証方式"},
        {"12", "操作権限不足"},
        {"15", "プロファイル名エラー"},
        {"16", "サブジェクト名エラー"},
        {"17", "シリアル番号エラー"},
        {"18", "拡張情報エラー"},
        {"19", "ユーザ名エラー"},
        {"20", "旧パスワードエラー"},
        {"21", "更新タイミングエラー"},
        {"22", "失効処理エラー"},
        {"25", "プロファイル名は存在しない" },
        {"26", "サブジェクト名は存在しない" },
        {"27", "シリアル番号は存在しない"},
        {"28", "拡張情報は存在しない"},
        {"29", "テンプレートは存在しない"},
        {"30", "ユーザ名は存在しない"},
        {"40", "証明書要求を受けつけ"},
        {"41", "証明書要求を拒否"},
        {"42", "AcceptID がエラー"},
        {"43", "オペレーション実行済"},
        {"44", "CSR 形式が不正"},
        {"50", "鍵がマッチしない"},
        {"51", "鍵パスワードエラー"},
        {"52", "鍵は保存されていない"},
        {"53", "鍵は既に保存されている"},
        {"60", "ライセンス超過"},
        {"80", "ローカルマシンエラー"},
        {"90", "TLS は未サポート"}
    };
}
