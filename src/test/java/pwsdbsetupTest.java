/*
 * Tests pwsdbsetup end to end: each check builds an argument list of JDBC URL, command and admin
 * user, plus two tablespace names for Oracle, and runs it through run in a fresh JVM. Assertions
 * look only at the exit code and the merged console text. Tests that create tables, roles or
 * functions drop them both before and in a finally block, so a failed earlier run leaves nothing
 * that breaks the next. Every step uses the command-line tool itself, including setup and cleanup,
 * so the suite needs the servers at these URLs to be up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs pwsdbsetup's main in a child java process, as users do, against the local servers.
class pwsdbsetupTest {
  static final String PG = "jdbc:postgresql://localhost:5432/test";
  static final String MY = "jdbc:mysql://localhost:3306/test";
  static final String ORA = "jdbc:oracle:thin:@//localhost:1521/XE";

  /**
   * JUnit makes a new empty directory for each test, so files written by script never carry over
   * between tests.
   */
  @TempDir Path dir;

  /**
   * The code is the child's exit status; out holds stdout and stderr together, because the process
   * is started with redirectErrorStream.
   */
  record Run(int code, String out) {}

  static Run run(Map<String, String> env, String... args) throws Exception {
    ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "pwsdbsetup");
    pb.command().addAll(List.of(args));
    // Clears password and role variables inherited from the runner's shell, so each call sees only
    // what the env map sets.
    pb.environment().keySet().removeAll(List.of("MYSQL_ROOT_PASSWORD", "DB_ROOT_PASSWORD", "PWS_DB_ADMIN_PASSWORD", "PWS_DB_USERNAME"));
    pb.environment().putAll(env);
    Process p = pb.redirectErrorStream(true).start();
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    // If the child hung and was killed, this second waitFor returns the killed process's nonzero
    // status, so the exit-code assertion fails instead of the suite hanging.
    return new Run(p.waitFor(), new String(p.getInputStream().readAllBytes()));
  }

  static Run run(String... args) throws Exception {
    return run(Map.of(), args);
  }

  Path script(String text) throws Exception {
    // Always writes setup.sql, replacing the previous script in the same test.
    return Files.writeString(dir.resolve("setup.sql"), text);
  }

  @Test
  void testModeGivesExitCodes() throws Exception {
    // Expected codes: 0 on success, 2 when nothing listens on the port, 3 for an unknown database,
    // 5 for an unknown admin role.
    assertEquals(0, run(PG, "test", "postgres").code());
    assertEquals(0, run(MY, "test", "root").code());
    assertEquals(2, run("jdbc:postgresql://localhost:5439/test", "test", "postgres").code());
    assertEquals(3, run("jdbc:postgresql://localhost:5432/pws_no_such_db", "test", "postgres").code());
    assertEquals(5, run(PG, "test", "pws_no_such_role").code());
  }

  @Test
  void scriptRunsStatementsAndNamesTheRole() throws Exception {
    // The mixed-case name, dropped below in quotes, checks that the role keeps its case.
    Map<String, String> env = Map.of("PWS_DB_USERNAME", "PwsScriptRole");
    run(PG, "DROP TABLE IF EXISTS pws_script_t", "postgres");
    run(PG, "DROP ROLE IF EXISTS \"PwsScriptRole\"", "postgres");
    run(PG, "DROP FUNCTION IF EXISTS pws_script_f()", "postgres");
    run(PG, "DROP TABLE IF EXISTS pws_script_u", "postgres");
    try {
      Path sql = script("-- the PWS tables\n"
          + "CREATE TABLE pws_script_t (id INT PRIMARY KEY,\n"
          + "  name VARCHAR(20));\n"
          + "INSERT INTO pws_script_t VALUES (1, 'a');\n"
          + "INSERT INTO pws_script_t VALUES (1, 'b');\n"
          + "CREATE ROLE pacuser;\n");
      Run r = run(env, PG, sql.toString(), "postgres");
      assertEquals(0, r.code(), r.out());
      assertTrue(r.out().contains("Warn (pwsdbsetup.jar)"), r.out());
      // The script creates pacuser, but the check asks for PwsScriptRole, so the role is expected
      // under the name in PWS_DB_USERNAME.
      assertTrue(run(env, PG, "user", "postgres").out().contains("true"));

      // Windows line endings, a comment naming a keyword, and a last statement with no ";"
      Path crlf = script("-- create the function\r\n"
          + "CREATE FUNCTION pws_script_f() RETURNS int AS $$\r\nBEGIN\r\n  RETURN 1;\r\nEND $$ LANGUAGE plpgsql;\r\n\r\n"
          + "CREATE TABLE pws_script_u (id INT)");
      assertEquals(0, run(PG, crlf.toString(), "postgres").code());
      assertEquals(0, run(PG, "DROP FUNCTION pws_script_f()", "postgres").code());
      assertEquals(0, run(PG, "DROP TABLE pws_script_u", "postgres").code());

      // A statement with bad syntax must fail the run with code 1.
      assertEquals(1, run(PG, script("CREATE TABLE;\n").toString(), "postgres").code());
      Run missing = run(PG, dir.resolve("none.sql").toString(), "postgres");
      assertEquals(1, missing.code());
      assertTrue(missing.out().contains("File not found"));
    } finally {
      run(PG, "DROP TABLE IF EXISTS pws_script_t", "postgres");
      run(PG, "DROP ROLE IF EXISTS \"PwsScriptRole\"", "postgres");
      run(PG, "DROP FUNCTION IF EXISTS pws_script_f()", "postgres");
      run(PG, "DROP TABLE IF EXISTS pws_script_u", "postgres");
    }
  }

  @Test
  void versionPrintsTheOnlyRow() throws Exception {
    // Each pair is a URL and the admin user it needs.
    for (String[] db : new String[][] {{PG, "postgres"}, {MY, "root"}}) {
      run(db[0], "DROP TABLE IF EXISTS PWS_VERSION", db[1]);
      try {
        run(db[0], "CREATE TABLE PWS_VERSION (VERSION VARCHAR(20))", db[1]);
        run(db[0], "INSERT INTO PWS_VERSION VALUES ('1.2.3')", db[1]);
        Run r = run(db[0], "version", db[1]);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("1.2.3"), r.out());
        // Only PostgreSQL is checked for the case of two version rows, which must exit 2.
        if (db[0].equals(PG)) {
          run(db[0], "INSERT INTO PWS_VERSION VALUES ('1.2.4')", db[1]);
          assertEquals(2, run(db[0], "version", db[1]).code());
        }
      } finally {
        run(db[0], "DROP TABLE IF EXISTS PWS_VERSION", db[1]);
      }
    }
  }

  @Test
  void userSaysWhetherTheRoleExists() throws Exception {
    assertTrue(run(Map.of("PWS_DB_USERNAME", "postgres"), PG, "user", "postgres").out().contains("true"));
    // The tool prints true or false for the role named by PWS_DB_USERNAME.
    assertTrue(run(Map.of("PWS_DB_USERNAME", "pws_no_such_role"), PG, "user", "postgres").out().contains("false"));
  }

  @Test
  void rawStatementRuns() throws Exception {
    try {
      assertEquals(0, run(MY, "CREATE TABLE pws_raw_t (id INT)", "root").code());
      assertEquals(0, run(MY, "INSERT INTO pws_raw_t VALUES (1)", "root").code());
      // A second argument that is neither a command nor a file runs as one SQL statement, and a
      // failing one exits 1.
      assertEquals(1, run(MY, "INSERT INTO pws_no_such_table VALUES (1)", "root").code());
    } finally {
      run(MY, "DROP TABLE IF EXISTS pws_raw_t", "root");
    }
  }

  @Test
  void argumentsAndPassword() throws Exception {
    Run few = run(PG, "test");
    assertEquals(1, few.code());
    assertTrue(few.out().contains("java pwsdbsetup <JDBC Connection String>"));
    // A URL for an unsupported database is refused with code 1.
    assertEquals(1, run("jdbc:sqlite:test.db", "test", "root").code());
    // A wrong admin password from the environment exits 1.
    assertEquals(1, run(Map.of("PWS_DB_ADMIN_PASSWORD", "wrong"), MY, "test", "root").code());
  }

  @Test
  void oracleTakesTablespaces() throws Exception {
    Run r = run(ORA, "test", "SYSTEM");
    assertEquals(1, r.code());
    assertTrue(r.out().contains("Missing Oracle specific arguements."));
    assertTrue(r.out().contains("java pwsdbsetup <JDBC Connection String>"));

    // For Oracle the two names after the admin user are the tablespaces.
    run(ORA, "DROP TABLE IF EXISTS PWS_VERSION", "SYSTEM", "USERS", "IDX");
    try {
      Path sql = script("CREATE TABLE PWS_VERSION (VERSION VARCHAR2(20));\n"
          + "INSERT INTO PWS_VERSION VALUES ('&TSDATA');\n");
      assertEquals(0, run(ORA, sql.toString(), "SYSTEM", "USERS", "IDX").code());
      Run v = run(ORA, "version", "SYSTEM", "USERS", "IDX");
      assertEquals(0, v.code(), v.out());
      // The row read back holds USERS, so &TSDATA in the script is replaced by the first
      // tablespace argument.
      assertTrue(v.out().contains("USERS"), v.out());
    } finally {
      run(ORA, "DROP TABLE IF EXISTS PWS_VERSION", "SYSTEM", "USERS", "IDX");
    }
  }
}
