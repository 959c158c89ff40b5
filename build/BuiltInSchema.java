import com.pf.ymk.template.Contract;

/**
 * Prints the SQL of the built-in makeup database (assets/makeup/youcammakeup.sqlite) that
 * DatabaseOpenHelper imports on first open: the tables and indexes of Contract.DatabaseTable
 * (the code's own create commands, which the Live database runs too) and no rows, at the
 * helper's schema version. build/make-builtin-db.sh runs it.
 */
public class BuiltInSchema {
    public static void main(String[] args) {
        System.out.println("BEGIN;");
        for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
            System.out.println(table.createTableCommand + ";");
            for (String index : table.createIndexCommand) {
                System.out.println(index + ";");
            }
        }
        System.out.println("COMMIT;");
        // DatabaseOpenHelper's version, packVersion(1, 24): an older one would make the helper upgrade it
        System.out.println("PRAGMA user_version = " + ((1 << 16) | 24) + ";");
    }
}
