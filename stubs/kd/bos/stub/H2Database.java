// Stand-in of the platform's SQL databases: one in-memory H2 database behind every route. The tables of
// the project's SQL come from the schema file db/schema.sql that ships with the main code, loaded on first use.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class H2Database {
    private static Connection connection;

    private H2Database() {
    }

    public static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:wtc;DB_CLOSE_DELAY=-1");
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql'");
            }
        }
        return connection;
    }

    /** Drops every table; the schema is loaded again on next use. */
    public static synchronized void clear() throws SQLException {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        }
        connection.close();
        connection = null;
    }
}
