// Stand-in for an Oracle database server, which can't be had on these machines (tests only, not shipped).
// A JDBC driver for jdbc:oracle: URLs that hands each on to an H2 file database in Oracle mode,
// one database per SID (the URL's last part) under ./target/oracle, so that tables last between runs.
// DriverManager tries the real Oracle driver first; when no listener answers, it comes here.
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleServerStandIn implements Driver {
  static {
    try {
      DriverManager.registerDriver(new OracleServerStandIn());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    // Host and port are ignored, unlike Oracle's driver: "@//localhost:1521/XE" opens database XE.
    String sid = url.replaceAll(".*[/:@]", "");
    return new org.h2.Driver().connect("jdbc:h2:./target/oracle/" + sid + ";MODE=Oracle", info);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() {
    return Logger.getLogger("OracleServerStandIn");
  }
}
