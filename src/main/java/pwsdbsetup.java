/*
 * A command-line tool that connects over JDBC to an Oracle, MySQL or PostgreSQL database and runs
 * SQL against it. main reads the connection URL from the first argument, the admin user from the
 * third argument and the password from environment variables, and stores them in public static
 * fields. Every worker method reads those fields, so they must be set before any worker is called.
 * The second argument picks the mode: a path containing ".sql" runs a script statement by
 * statement, "test" checks connectivity, "version" prints the newest PWS_VERSION row, "user"
 * reports whether a role named by PWS_DB_USERNAME exists, and anything else runs as one statement.
 * Each worker opens and closes its own connection and returns an integer code that main hands to
 * System.exit.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static state and static methods; nothing in this code creates an instance.
 */
public class pwsdbsetup {
  /**
   * Database kinds detected from the URL; main exits on DB_TYPE_UNKNOWN, chooses the JDBC driver
   * from the others, and executeSQLScript rewrites statements only for DB_TYPE_ORACLE.
   */
  private static final int DB_TYPE_UNKNOWN = -1;
  private static final int DB_TYPE_MYSQL   =  0;
  private static final int DB_TYPE_ORACLE  =  1;
  private static final int DB_TYPE_POSTGRESQL  =  2;

  // Error codes
  private static final int DB_OK                   = 0;
  /**
   * These codes become the process exit status through System.exit in main; getPWSVersion also
   * returns DB_ERR_DISCONNECT when PWS_VERSION holds more than one row.
   */
  private static final int DB_ERR_BASE             = 1;
  private static final int DB_ERR_DISCONNECT       = 2;
  private static final int DB_ERR_NOT_EXIST        = 3;
  private static final int DB_ERR_AUTH             = 4;
  private static final int DB_ERR_NO_USER          = 5;

  // Input limits
  private static final int LINE_LENGTH_LIMIT       = 102400;
  /**
   * Compared with getSQLState() in executeSQLScript so that a duplicate-key failure only prints a
   * warning instead of stopping the script.
   */
  private static final String SQLSTATE_DUPLICATE_KEY = "23505";

  // Parameters
  public static String dbConnectionURL      = null;
  /**
   * Admin credentials filled in by main, from args[2] and from the first non-empty password
   * variable; every method that connects passes them to DriverManager.getConnection.
   */
  public static String dbAdminUser          = null;
  public static String dbAdminPassword      = null;
  /**
   * Set only for Oracle URLs, from args[3] and args[4]; they replace the &TSDATA and &TSINDEX
   * placeholders in script statements.
   */
  public static String oracleDataTablespace = null;
  public static String oracleIndexTablespace= null;
  /**
   * Filled by getPWSVersion and printed by main only when that call returns DB_OK.
   */
  public static String pwsVersion	    = "";
  /**
   * Shares its name with the pwsRoleExists() method, which sets it; main prints it in "user" mode.
   */
  public static boolean pwsRoleExists	    = false;

  public static int getDBType(String connectionURL) {
    if (connectionURL.toLowerCase().indexOf(":oracle") != -1) {
      return (DB_TYPE_ORACLE);
    }

    if (connectionURL.toLowerCase().indexOf(":mysql") != -1) {
      return (DB_TYPE_MYSQL);
    }
    
    if (connectionURL.toLowerCase().indexOf(":postgresql") != -1) {
      return (DB_TYPE_POSTGRESQL);
    }

    return (DB_TYPE_UNKNOWN);
  }

  /**
   * Logs a failed close as a warning rather than throwing, so the finally blocks that call it
   * cannot replace the caller's return code; a null connection is ignored.
   */
  public static void close(Connection conn) {
    if (null == conn) {
      return;
    }

    try {
      conn.close();
      conn = null;
    } catch (Exception e) {
      System.err.println("Warn (pwsdbsetup.jar): " + e.getMessage());
    }
  }

  /**
   * Same contract as the Connection overload: null is ignored and a failed close only prints a
   * warning.
   */
  public static void close(Reader rdr) {
    if (null == rdr) {
      return;
    }

    try {
      rdr.close();
      rdr = null;
    } catch (Exception e) {
      System.err.println("Warn (pwsdbsetup.jar): " + e.getMessage());
    }
  }

  /**
   * Uses the same test order as getDBType so that log prefixes name the same database the driver
   * was chosen for.
   */
  public static String getDBTypeString(String connectionURL) {
    if (connectionURL.toLowerCase().indexOf(":oracle") != -1) {
      return ("Oracle");
    }

    if (connectionURL.toLowerCase().indexOf(":mysql") != -1) {
      return ("MySQL");
    }
    
    if (connectionURL.toLowerCase().indexOf(":postgresql") != -1) {
      return ("PostgreSQL");
    }

    return ("Unknown");
  }

  /**
   * Printed to standard output. main also reads MYSQL_ROOT_PASSWORD and PWS_DB_ADMIN_PASSWORD, not
   * only the DB_ROOT_PASSWORD named here.
   */
  public static void displayUsage() {
    System.out.println("java pwsdbsetup <JDBC Connection String> [<SQL script | SQL statement | 'test'>] [<Username> <Data Tablespace> <Index Tablespace>]"
            + "\n"
            + "JDBC Connection String : Oracle     (default port 1521) - jdbc:oracle:thin:@//<host>[:<port>]/SID" + "\n"
            + "                         MySql      (default port 3306) - jdbc:mysql://<host>[:<port>]/<databaseName>" + "\n"
            + "                         PostgreSQL (default port 5432) - jdbc:postgresql://<host>:<port>/<databaseName>" + "\n"
            + "SQL script             : Full path of the sql script" + "\n"
            + "SQL statement          : Raw SQL statement to try and execute" + "\n"
            + "Username               : Admin / root user of the database" + "\n"
            + "Data/Index Tablespace  : For Oracle, the name of the tablespace to store data and index" + "\n"
            + "*Note* Set DB_ROOT_PASSWORD to pass in non-empty password" + "\n");
  }

  /**
   * Returns the next statement from the script, joining its lines with single spaces, or the empty
   * string once the script is used up.
   */
  public static String getNextSQLStatement(BufferedReader sqlReader) {
    String strSQL = "";
    String strInput = "";

    // Read statements
    try {
      strInput = safeReadLine(sqlReader);
      // Skips lines that start with "--" after trimming, and lines that contain none of the
      // keywords as case-insensitive substrings; "-- create table" is skipped because the dash
      // test comes first. At end of stream the null line makes trim() throw, and the empty catch
      // below turns that into an empty result.
      while (strInput.trim().startsWith("--") || ((!strInput.toLowerCase().contains("create")) && (!strInput.toLowerCase().contains("alter")) && (!strInput.toLowerCase().contains("insert")) && (!strInput.toLowerCase().contains("commit")) && (!strInput.toLowerCase().contains("grant")) && (!strInput.toLowerCase().contains("update")) && (!strInput.toLowerCase().contains("delete")) && (!strInput.toLowerCase().contains("drop")))) {
        strInput = safeReadLine(sqlReader);
      }

      strSQL = strInput;

      // Text containing "begin" keeps collecting lines until a blank line, so semicolons inside a
      // block do not end it; any other text ends at the first line that contains ";". For example,
      // "CREATE TABLE t (" followed by "id INT);" yields "CREATE TABLE t ( id INT);".
      while (((strSQL.toLowerCase().contains("begin")) && (!strInput.equals(""))) || ((!strSQL.toLowerCase().contains("begin")) && (!strSQL.contains(";")))) {
        strInput = safeReadLine(sqlReader);
        if (strInput == null) {
          // End of file ends the last statement
          break;
        }
        strSQL += (" " + strInput);
      }

      // Any exception, including the over-length failure from safeReadLine, is swallowed and the
      // text gathered so far is returned. When nothing was gathered this is the initial ""
      // literal, which executeSQLScript's == check matches because string literals are interned.
      return strSQL;
    }

    catch (Exception e) {
    }

    return strSQL;
  }

  /**
   * Opens a connection only to prove that it can, and maps the SQL state of a failure to an exit
   * code so that a caller can tell an unreachable server, a missing database, a rejected password
   * and an unknown role apart.
   */
  public static int testDBConnection() {
    Connection connection = null;
    try {
      connection = DriverManager.getConnection(dbConnectionURL, dbAdminUser, dbAdminPassword);
    } catch (SQLException sqlE) {
      System.err.println("Error (pwsdbsetup.jar): " + sqlE.getMessage() + ", SQL state: " + sqlE.getSQLState());
      // The checks run in order and the first one that matches decides the code; state 28000 is
      // split three ways by the text of the message, and any state not listed falls through to
      // DB_ERR_BASE.
      if ("08001".equals(sqlE.getSQLState())) {
        // Unable to connect to the database
        return DB_ERR_DISCONNECT;
      }
      //HBA
      if ("28000".equals(sqlE.getSQLState()) && sqlE.getMessage().contains("pg_hba.conf")) {
        return DB_ERR_DISCONNECT;
      }
      if ("3D000".equalsIgnoreCase(sqlE.getSQLState())) {
        return DB_ERR_NOT_EXIST;
      }
      if ("28P01".equalsIgnoreCase(sqlE.getSQLState())) {
        return DB_ERR_AUTH;
      }
      //password auth
      if ("28000".equalsIgnoreCase(sqlE.getSQLState()) && sqlE.getMessage().contains("authentication")) {
        return DB_ERR_AUTH;
      }
      //role doesn't exist
      if ("28000".equals(sqlE.getSQLState()) && sqlE.getMessage().contains("role")) {
        return DB_ERR_NO_USER;
      }
      // Other issues
      return DB_ERR_BASE;
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar): " + e.getMessage());
      return DB_ERR_BASE;
    } finally {
    	// Runs after the catch branches return as well; when the connection was never opened,
    	// close receives null and does nothing.
    	close(connection);
    }
    
    // Successfully tested
    return DB_OK;
  }

  /**
   * Runs the text exactly as given. Unlike script mode there is no tablespace or username
   * substitution, and dbType is not read.
   */
  public static int executeSQLStatement(String strSQL, int dbType) {
    Statement statement = null;
    Connection connection = null;

    // Connect to the database and execute the statement
    try {
      // With a null URL no connection or statement is created, nothing is executed and DB_OK is
      // still returned.
      if (dbConnectionURL != null) {
        // Connect to the database
        connection = DriverManager.getConnection(dbConnectionURL, dbAdminUser, dbAdminPassword);
      }
      if (connection != null) {
        // Execute the sql statement
        statement = connection.createStatement();
      }
      if (statement != null) {
        statement.execute(strSQL);
      }
    } catch (SQLException sqlE) {
      System.err.println("Error (pwsdbsetup.jar):" + sqlE.getMessage());
      return DB_ERR_BASE;
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar):" + e.getMessage());
      return DB_ERR_BASE;
    } finally {
      close(connection);
    }

    // Successfully executed the sql statement
    return DB_OK;
  }

  /**
   * Counts the PWS_VERSION rows first, then reads the first row of a descending sort, so
   * pwsVersion gets the highest VERSION value by that column's ordering.
   */
  public static int getPWSVersion() {
    Statement statement = null;
    Connection connection = null;
    String strSQL = "SELECT * FROM PWS_VERSION ORDER BY VERSION DESC;";
    String strSQLCount = "SELECT COUNT(*) FROM PWS_VERSION;";
    int count = 0;

    // Connect to the database and execute the statements
    try {
      if (dbConnectionURL != null) {
        // Connect to the database
        connection = DriverManager.getConnection(dbConnectionURL, dbAdminUser, dbAdminPassword);
      }
      if (connection != null) {
        // Execute the sql statement
        statement = connection.createStatement();
        
      }
      if (statement != null) {
        statement.execute(strSQLCount);
        ResultSet rsCount = statement.getResultSet();
        rsCount.next();
        count = rsCount.getInt(1);
        statement.execute(strSQL);
        ResultSet rs = statement.getResultSet();
        rs.next();
        pwsVersion = rs.getString("Version");
      }
    } catch (SQLException sqlE) {
      System.err.println("Error (pwsdbsetup.jar):" + sqlE.getMessage());
      return DB_ERR_BASE;
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar):" + e.getMessage());
      return DB_ERR_BASE;
    } finally {
      close(connection);
    }

    // Stop the process if we have troubles with PWS_VERSION, 0 or >1 entries
    if (count == 0) {
      return DB_ERR_BASE;
    }  else if (count == 1) {
      // Successfully retrieved pwsVersion
      return DB_OK;
    } else if (count > 1) {
      return DB_ERR_DISCONNECT;
    }

    return DB_OK;
  }

  /**
   * Looks up the pg_roles catalog, so it is meaningful only for PostgreSQL. The role name from
   * PWS_DB_USERNAME is bound as a parameter rather than pasted into the query text.
   */
  public static int pwsRoleExists() {
    PreparedStatement statement = null;
    Connection connection = null;
    String strSQL = "SELECT COUNT(*) FROM pg_roles WHERE rolname=?;";

    // Connect to the database and execute the statements
    try {
      if (dbConnectionURL != null) {
        // Connect to the database
        connection = DriverManager.getConnection(dbConnectionURL, dbAdminUser, dbAdminPassword);
      }
      if (connection != null) {
        statement = connection.prepareStatement(strSQL);
        statement.setString(1, System.getenv("PWS_DB_USERNAME"));
      }

      // Without a connection the field is left unchanged and DB_OK is returned.
      if (statement == null) {
        return DB_OK;
      }
      statement.execute();
      ResultSet rsCount = statement.getResultSet();
      rsCount.next();
      // True only when exactly one matching role is counted.
      pwsRoleExists = rsCount.getInt(1) == 1;
    } catch (SQLException sqlE) {
      System.err.println("Error (pwsdbsetup.jar):" + sqlE.getMessage());
      return DB_ERR_BASE;
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar):" + e.getMessage());
      return DB_ERR_BASE;
    } finally {
      close(connection);
    }

    return DB_OK;
  }

  /**
   * Runs every statement of the script over a single connection, in file order. The first failure
   * that is not a duplicate key stops the script; statements already executed are not undone by
   * this code.
   */
  public static int executeSQLScript(String sqlScriptFileName, int dbType) {
    Connection  connection = null;
    BufferedReader sqlReader = null;
    Statement statement = null;

    String strInput = "";
    String strSQL = "";

    // Read the file containing the SQL statements
    try {
      // The file is opened before connecting, so a missing script fails without any database
      // contact.
      FileReader sqlFr = new FileReader(sqlScriptFileName);
      sqlReader = new BufferedReader(sqlFr);

      strSQL = "";
      strInput = "";
      connection  = null;

      if (dbConnectionURL != null) {
        // Connect to the database
        connection = DriverManager.getConnection(dbConnectionURL, dbAdminUser, dbAdminPassword);
      }

      while (strInput != null) {
        strInput = getNextSQLStatement(sqlReader);

        // An empty result marks the end of the script; the finally block still closes the
        // connection and the reader on this early return.
        if ((strInput == null) || (strInput == "")) {
          return DB_OK;
        }

        // Modify the SQL statement depending on the database
        if (dbType == DB_TYPE_ORACLE) {
          // Fills in the tablespaces and strips every ";" and "/" from the statement. With a data
          // tablespace of USERS, "CREATE TABLE t (id NUMBER) TABLESPACE &TSDATA;" becomes "CREATE
          // TABLE t (id NUMBER) TABLESPACE USERS".
          strSQL = strInput.replaceAll("&TSDATA", oracleDataTablespace).replaceAll("&TSINDEX", oracleIndexTablespace).replaceAll(";", "").replaceAll("/", "");
        } else {
          strSQL = strInput;
        }

        if (System.getenv("PWS_DB_USERNAME") != null) {
          // Applies to every database type and to every occurrence of the substring "pacuser";
          // with PWS_DB_USERNAME set to app, pacuser becomes "app", double quotes included.
          strSQL = strSQL.replaceAll("pacuser", "\"" + System.getenv("PWS_DB_USERNAME") + "\"");
        }

        // A new Statement is created for each script statement. With no connection, statements are
        // read but never executed.
        if (connection != null) {
          // execute sql statement
          statement = connection.createStatement();
        }

        try {
          if (statement != null) {
              statement.execute(strSQL);
          }
        } catch (SQLException sqlE) {
          String msg = sqlE.getMessage();
          // A failure is treated as a duplicate key if either the message text or the SQL state
          // matches. That statement is skipped with a warning and the loop continues; anything
          // else is rethrown to the outer handler, which returns DB_ERR_BASE.
          if (msg.contains("duplicate key value") || SQLSTATE_DUPLICATE_KEY.equals(sqlE.getSQLState())) {
            System.err.println("Warn (pwsdbsetup.jar): " + msg + ", SQL: " + strSQL);
          } else {
            throw sqlE;
          }
        }
      }
    } catch (SQLException sqlE) {
      System.err.println("Error (pwsdbsetup.jar): " + sqlE.getMessage());
      return DB_ERR_BASE;
    } catch (FileNotFoundException fnfE) {
      System.err.println("Error (pwsdbsetup.jar): File not found");
      return DB_ERR_BASE;
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar):" + e.getMessage());
      return DB_ERR_BASE;
    } finally {
      // Runs on every exit path, including the early DB_OK return when the script ends.
      close(connection);
      close(sqlReader);
    }

    // Successfully executed the sql statements in the script
    return DB_OK;
  }

  /**
   * Treats an unset variable and an empty one alike, so a variable exported as blank falls through
   * to the next password source in main.
   */
  public static boolean isEnvEmpty(String envName) {
    if (System.getenv(envName) == null || System.getenv(envName).isEmpty()) {
      return true;
    }
    return false;
  }

  public static void main(String[] args) {
    int error = DB_ERR_BASE;

    // Display usage and terminate if using incorrect arguments
    if ((args.length < 3) || (args.length > 7)) {
      displayUsage();
      System.exit(DB_ERR_BASE);
    }

    // Connection URL
    dbConnectionURL = args[0];
    int dbType = getDBType(dbConnectionURL);

    // Error if the DBType is unknown
    if (dbType == DB_TYPE_UNKNOWN) {
      System.err.println("Error (pwsdbsetup.jar): Unable to detect a valid database in the connection string!");
      System.exit(DB_ERR_BASE);
    }

    // Load the JDBC driver
    try {
      // Loading the class registers the driver with DriverManager. The final branch is reached
      // only for PostgreSQL, because an unknown type has already exited.
      if (dbType == DB_TYPE_ORACLE) {
        Class.forName("oracle.jdbc.driver.OracleDriver");  // Oracle
      } else if (dbType == DB_TYPE_MYSQL) {
        Class.forName("com.mysql.jdbc.Driver"); // MySQL
      } else {
        Class.forName("org.postgresql.Driver"); // PostgreSQL
      }
    } catch (ClassNotFoundException e) {
      System.err.println("Error (pwsdbsetup.jar): Unable to find the JDBC driver for " + getDBTypeString(dbConnectionURL) + " in the lib directory.");
      System.exit(DB_ERR_BASE);
    } catch (Exception e) {
      System.err.println(getDBTypeString(dbConnectionURL) + " (pwsdbsetup.jar):" + e.getMessage());
      System.exit(DB_ERR_BASE);
    }

    // Set variables from parameters based on database
    dbAdminUser = args[2];
    // The first non-empty source wins, in the order MYSQL_ROOT_PASSWORD, DB_ROOT_PASSWORD,
    // PWS_DB_ADMIN_PASSWORD. If none is set, the empty password is still used to connect after a
    // warning.
    dbAdminPassword = "";
    if (!isEnvEmpty("MYSQL_ROOT_PASSWORD")) {
      dbAdminPassword = System.getenv("MYSQL_ROOT_PASSWORD");
    } else if (!isEnvEmpty("DB_ROOT_PASSWORD")) {
      dbAdminPassword = System.getenv("DB_ROOT_PASSWORD");
    } else if (!isEnvEmpty("PWS_DB_ADMIN_PASSWORD")) {
      dbAdminPassword = System.getenv("PWS_DB_ADMIN_PASSWORD");
    } else {
    	System.err.println("Warning (pwsdbsetup.jar): No root password for database provided");
    }

    // Only a warning; the extra arguments are not used for other databases.
    if ((args.length > 3) && (dbType != DB_TYPE_ORACLE)) {
      System.err.println("Warning: Tablespace argument ignored. Connection string is not for oracle");
    }

    if (dbType == DB_TYPE_ORACLE) {
      // Oracle needs both tablespace arguments, so fewer than 5 arguments print usage and exit.
      if (args.length < 5) {
        System.err.println("Error (pwsdbsetup.jar): Missing Oracle specific arguements.");
        displayUsage();
        System.exit(DB_ERR_BASE);
      }
      oracleDataTablespace = args[3];
      oracleIndexTablespace = args[4];
      if (oracleDataTablespace == null) {
        System.err.println("Error (pwsdbsetup.jar): Missing Oracle Tablespace for the Database");
        displayUsage();
        System.exit(DB_ERR_BASE);
      }
      if (oracleIndexTablespace == null) {
        System.err.println("Error (pwsdbsetup.jar): Missing Oracle Tablespace for the Index");
        displayUsage();
        System.exit(DB_ERR_BASE);
      }
      if (dbAdminUser == null) {
        System.err.println("Error (pwsdbsetup.jar): Missing Oracle User");
        displayUsage();
        System.exit(DB_ERR_BASE);
      }
    }

    // SQL Statement or filename mode
    String searchStr = args[1];
    // The ".sql" substring test comes first, so any argument containing it is treated as a script
    // path; "test", "version" and "user" must match exactly, and all other text is run as a
    // statement.
    if (searchStr.indexOf(".sql") != -1) {
      error = executeSQLScript(searchStr, dbType);
    } else if (searchStr.equals("test")) {
      // Test connection mode
      error = testDBConnection();
    } else if (searchStr.equals("version")) {
      error = getPWSVersion();
      if (error == DB_OK) {
        System.out.println(pwsVersion);
      }
    } else if (searchStr.equals("user")) {
      error = pwsRoleExists();
      if (error == DB_OK) {
        System.out.println(pwsRoleExists);
      }
    } else {
      error = executeSQLStatement(searchStr, dbType);
    }

    // The worker's code becomes the exit status, so 0 means success.
    System.exit(error);
  }
  
  // Reads a line until a newline is found, failing after a certain amount of characters.
  // Returns null only at end of stream with nothing read.
  private static String safeReadLine(BufferedReader reader) throws Exception {
      StringBuilder line = new StringBuilder();
      int charCount = 0;

      try {
          int charInt;
          // Reads one character at a time so the length limit is enforced before the whole line is
          // buffered.
          while ((charInt = reader.read()) != -1) {
              // "\r\n" counts as a single line end, so "a\r\nb" yields "a" and then "b" rather
              // than an empty line between them.
              if (charInt == '\n' || charInt == '\r') {
                  // Newline or carriage return found. Line complete.
                  if (charInt == '\r') {
                      // A newline right after the carriage return ends the same line
                      reader.mark(1);
                      if (reader.read() != '\n') {
                          reader.reset();
                      }
                  }
                  return line.toString();
              }
              // Only characters before the line end are counted: a line of 102400 characters is
              // returned, and the 102401st character throws.
              if (++charCount > LINE_LENGTH_LIMIT) {
                  throw new Exception("Invalid input: Invalid readLine. Read more than maximum characters allowed (" + LINE_LENGTH_LIMIT + ")");
              }
              line.append((char) charInt);
          }

          // End of stream
          if (line.length() == 0) {
              return null; // Nothing was read, so there are no more lines to read
          }
      } catch (IOException e) {
          // Read failures are rethrown as a plain Exception that keeps the IOException as its
          // cause.
          throw new Exception("Invalid input: Invalid readLine. Problem reading from input stream", e);
      }

      // A final line with no line end is returned as it is; the call after it reaches end of
      // stream with nothing read and returns null.
      return line.toString();
  }
}
