/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.apex.APEXExport (SQLcl is not
 * available here). APEX is part of the Oracle server: export asks the connection for the
 * application's files through APEX's PL/SQL export API, which only an Oracle database with
 * APEX answers.
 */
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class APEXExport {

    private final boolean keepInMemory;
    private Connection conn;
    private OutputStream out;
    private String applicationId;
    private final LinkedHashMap<String, Clob> clobData = new LinkedHashMap<>();

    /**
     * @param keepInMemory the export's files are kept as CLOBs for {@link #getClobData()}
     */
    public APEXExport(boolean keepInMemory) {
        this.keepInMemory = keepInMemory;
    }

    public String commonUsage() {
        return "APEX export arguments:\n" //$NON-NLS-1$
             + "    -applicationid <id>    the ID of the application to export\n"; //$NON-NLS-1$
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    public void setOutStream(OutputStream out) {
        this.out = out;
    }

    public void processArgs(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("-applicationid")) { //$NON-NLS-1$
                applicationId = args[i + 1];
            }
        }
    }

    public boolean isValid() {
        return applicationId != null && applicationId.matches("\\d+"); //$NON-NLS-1$
    }

    public void export() throws SQLException, IOException {
        out.write(("Exporting application " + applicationId + "\n").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
        out.flush();
        try (PreparedStatement stmt = conn.prepareStatement(
                "select name, contents from table(apex_export.get_application(p_application_id => ?))")) { //$NON-NLS-1$
            stmt.setInt(1, Integer.parseInt(applicationId));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    if (keepInMemory) {
                        clobData.put(rs.getString(1), rs.getClob(2));
                    }
                }
            }
        }
    }

    public LinkedHashMap<String, Clob> getClobData() {
        return clobData;
    }
}
