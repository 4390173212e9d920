/*
 * Holds SQL text with optional positional arguments and binds them to a SqliteProgram, choosing
 * the bind call by each argument's runtime type.
 */
package sqlite;

public final class SimpleSqlQuery implements SqlQuery {
    private final Object[] bindArgs;
    private final String sql;

    public SimpleSqlQuery(String sql) {
        // A null argument array makes bindAll bind nothing.
        this(sql, null);
    }

    public SimpleSqlQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * Float is widened to double. Integer, Short and Byte are widened to long. Boolean binds as 1
     * or 0. Null binds SQL NULL, and any other type throws. For example, Boolean.TRUE as the
     * second argument becomes bindLong(2, 1).
     */
    private static void bindArgument(SqliteProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(index, ((Float) arg).floatValue());
        } else if (arg instanceof Double) {
            program.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            program.bindLong(index, ((Integer) arg).intValue());
        } else if (arg instanceof Short) {
            program.bindLong(index, ((Short) arg).shortValue());
        } else if (arg instanceof Byte) {
            program.bindLong(index, ((Byte) arg).byteValue());
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            program.bindLong(index, ((Boolean) arg).booleanValue() ? 1L : 0L);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    public static void bindAll(SqliteProgram program, Object[] args) {
        // A null array is skipped, while null elements inside it still take an index and bind
        // NULL.
        if (args != null) {
            // SQLite argument indices start at 1.
            int index = 0;
            for (Object arg : args) {
                index++;
                bindArgument(program, index, arg);
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        bindAll(program, this.bindArgs);
    }
}
