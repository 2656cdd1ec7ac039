/*
 * Converts names and paths of 1.5-format scripts into project and script names for the newer
 * format, and detects 1.5-format files. A directory resource, given as a path with no name,
 * becomes a script in one shared migration project, with its name derived from the path. A named
 * script instead goes into a project named after its path. Detection either parses an XML stream
 * for a root element named resource, or scans a zip for an ls.properties entry. Both checks report
 * false on any error.
 */
package com.zenlatix.ds.common.migration;

import com.zenlatix.dataspider.common.script.ScriptPrimaryKey;
import com.zenlatix.ds.common.fw.Assert;
import com.zenlatix.ds.common.fw.util.StringUtil;
import com.zenlatix.ds.common.fw.xml.XMLUtil;
import com.zenlatix.ds.common.script.ScriptPK;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * このクラスは1.5プロジェクトの移行に使用する
 * ユーティリティを定義します。
 *
 */
public class MigrationUtil {

    /** 
     * リソースタイプが「ディレクトリ」の場合に、ディレクトリ毎いくつかのスクリプトを1つのプロジェクトとしてデプロイする
     * 場断に使用するプロジェクト名。
     */
    public static final String PROJECT_NAME_MIGRATED_SCRIPTS = Messages.getString("MigrationUtil.ProjectForMigration");

    /** 移行先パス**/
    public static final String MIGRATION_TARGET_PATH = "/dses15";

    /** "15互換"タブの名称 */
    public static final String TAB_NAME_COMPATTIBILITY = Messages.getString("MigrationUtil.TabName.Compatibility");

    /** 15互換制約のキー。変更しないこと */
    public static final String CONSTRAINT_KEY_COMPATIBILITY = "COMPATIBILITY";

    /** 15互換タブのグループキー。変更しないこと */
    public static final String GROUP_KEY_COMPATIBILITY = "GROUP_COMPATIBILITY";

    /** 15互換制約のラベル */
    public static final String CONSTRAINT_LABEL_COMPATIBILITY = Messages.getString("MigrationUtil.15DataFormat");

    /** 15互換制約の概要説明語 */
    public static final String CONSTRAINT_DESC_COMPATIBILITY = Messages.getString("MigrationUtil.15DataFormatDesc");

    private MigrationUtil() {
        // Do nothing;
    }

    // 変換メソッド群

    /**
     * リソースの表示名に、1.5互換であることを示す修飾語を付加します。
     * 
     * @param arg リソースの表示名
     * @return 修飾語を付加した表示名
     */

    public static String toCompatResourceDisplayName(final String arg) {
        Assert.notNull(arg, "ResourceDisplayName");
        return arg + Messages.getString("MigrationUtil.15Compatible");
    }

    /**
     * オペレーションの表示名に、1.5互換であることを示す修飾語を付加します。
     * 
     * @param arg オペレーションの表示名
     * @return 修飾語を付加した表示名
     */

    public static String toCompatOperationDisplayName(final String arg) {
        Assert.notNull(arg, "OperationDisplayName");
        return arg + Messages.getString("MigrationUtil.15Compatible");
    }

    /** 
     * TOAのスクリプトパスに対応するServistaのスクリプトパスに変換します.
     *
     * @param arg TOAスクリプトのファイルパス
     * @return Servistaのスクリプトパス
     */
    public static String toServistaFilePath(final String arg) {
        // Null passes through unchanged; otherwise the path is prefixed, so "/a/b.xml" becomes
        // "/dses15/a/b.xml".
        return (arg == null) ? arg : (MIGRATION_TARGET_PATH + arg);
    }

    /**
     * 1.5スクリプトの引数に対応する変数名を生成します。
     *
     * @return 変数名
     */
    public static String toScriptArgumentVariableName(final int index) {
        final StringBuffer vname = new StringBuffer();
        vname.append("argument");
        // Argument numbers are 1-based: index 0 gives "argument1".
        vname.append((index + 1));
        return vname.toString();
    }

    /**
     * 与えられた変数が1.5スクリプトの引数にアクセスする変数かどうかを判定します。
     * <p>
     * あくまで命名規則に乗っ取り判定するのみ。
     *
     * @return スクリプト引数の変数名であれば<code>true</code>。
     */
    public static boolean isScriptArgumentVariable(final String varName) {

        if (varName == null) {
            return false;
        }

        // matches requires the whole string to fit the pattern, so "argument12" is true while
        // "argument" and "myargument1" are false; the check is case-sensitive.
        return varName.matches("^argument\\d+$");
    }

    /**
     * 1.5スクリプトにおける<code>STDIN</code>を示す変数名を取得します。
     *
     * @return 標準入力を示す変数名
     */
    public static String getStandardInputVariableName() {
        return "standard_input";
    }

    /**
     * 1.5スクリプトにおける<code>STDOUT</code>を示す変数名を取得します。
     *
     * @return 標準出力を示す変数名
     */
    public static String getStandardOutputVariableName() {
        return "standard_output";
    }

    /**
     * TOAのスクリプトプライマリキーに対応するServistaのスクリプトPKに変換します.
     *
     * @param arg TOAスクリプトのプライマリキー
     * @return ServistaのスクリプトPK
     */
    public static ScriptPK toServistaScriptPK(final ScriptPrimaryKey arg) {
        Assert.notNull(arg, "ScriptPrimaryKey");
        // Passes the key's path and name fields on, so a key whose name is null or empty is
        // handled as a directory resource.
        return toServistaScriptPK(arg.path, arg.name);
    }

    /**
     * TOAのスクリプト名に対応するServistaのスクリプトプライマリキーに変換します.
     *
     * @param arg TOAスクリプトのファイルパス
     * @return ServistaのスクリプトPK
     */
    public static ScriptPK toServistaScriptPK(final String arg) {
        // A null name sends the path down the directory-resource branch.
        return toServistaScriptPK(arg, null);
    }

    /**
     * TOAのスクリプトリソースに対応するServistaのスクリプトPKに変換します.
     *
     * @return ServistaのスクリプトPK
     */
    public static ScriptPK toServistaScriptPK(final String arg, final String name) {

        final ScriptPK arg15 = new ScriptPK();

        // A null or empty name marks a directory resource: every such script goes into the one
        // shared migration project, and only the path determines its script name.
        if ((name == null) || name.equals("")) {
            // ディレクトリリソースの場合に一律で使用するプロジェクト名
            arg15.setProjectName(PROJECT_NAME_MIGRATED_SCRIPTS);
            // スラッシュをアンダースコアへ変換
            arg15.setScriptName(toServistaProjectPath(arg));
        } else {
            // パスをプロジェクト名に変換
            arg15.setProjectName(toServistaProjectPath(arg));
            // Here the path names the project, and the name, with its first character dropped,
            // names the script; for example, the name "/s.xml" gives the script name "s.xml".
            arg15.setScriptName(toServistaScriptPath(name));
        }

        return arg15;
    }

    /**
     * TOAのスクリプトリソースのディレクトリ構造を完全に無視し、
     * プロジェクトのディレクトリを示す文字列として適した文字列に変換します。
     *
     * @return Servistaのプロジェクトのディレクトリ
     */
    public static String toServistaProjectPath(final String arg) {
        return StringUtil.replaceAll(arg, "/", "_");
    }

    /**
     * TOAのスクリプトのディレクトリとファイル名を示す文字列(スクリプト名)を、
     * Servistaのスクリプト名として適した文字列に変換します。
     *
     * @return Servistaのスクリプト名
     */
    public static String toServistaScriptPath(final String arg) {

        // Null and empty strings are returned as they are, because substring(1) would throw on an
        // empty string; otherwise exactly one leading character is removed.
        if ((arg == null) || (arg.length() < 1)) {
            return arg;
        }

        // 頭に"/"が含まれるので削除
        return arg.substring(1);
    }

    // 判定ユーティリティ

    /**
     * 渡されたスクリプトがDataSpider1.5の公開ファイルかどうか判定します。
     * 
     * @return 1.5フォーマットのスクリプトの場合true
     */
    public static boolean is15Script(final InputStream stream) {

        try {
            // Any exception from parsing or reading is caught and yields false; only a root
            // element named exactly "resource" yields true.
            final Element ele = XMLUtil.parseStream(stream).getDocumentElement();
            if ((ele == null) || !ele.getNodeName().equals("resource")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            /* FALL THROUGH */
        }

        return false;
    }

    /**
     * 渡されたプロジェクトがDataSpider1.5の公開ファイルかどうか判定します。
     * 
     * @return 1.5フォーマットのプロジェクトの場合true
     */
    public static boolean is15Project(final InputStream stream) {

        ZipInputStream zippedStream = null;
        try {
            // Closing the ZipInputStream in the finally block also closes the caller's stream,
            // whether the result is true or false.
            zippedStream = new ZipInputStream(stream);

            ZipEntry entry = null;
            while ((entry = zippedStream.getNextEntry()) != null) {
                // 1.5のプロジェクトからリソースID対応表を参照
                if ("ls.properties".equals(entry.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            /* FALL THROUGH */
        } finally {
            if (zippedStream != null) {
                try {
                    zippedStream.close();
                } catch (Exception e) {
                    // NOP
                }
            }
        }

        return false;
    }

    /**
     * Prints the script name derived from a path given with no name, which goes through the
     * directory-resource branch.
     */
    public static void main(final String[] args) {
        // ScriptPK test.
        System.out.println("* path: " + toServistaScriptPK("/home/root/data/test.xml").getScriptName());
    }

}
