/*
 * Pairs SQL text with a way to bind its arguments onto a program.
 */
package sqlite;

public interface SqlQuery {
    void bindTo(SqliteProgram sqliteProgram);

    String getSql();
}
