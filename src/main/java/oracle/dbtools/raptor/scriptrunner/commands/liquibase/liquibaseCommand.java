/*
 * Runs the LIQUIBASE (or LB) script-runner command against the session's connection. handleEvent
 * takes any statement whose lowered, whitespace-stripped text starts with "lb" or "liquibase",
 * collapses its whitespace and splits it into words, checks the second word against a fixed
 * subcommand list and requires a valid connection, then runs one branch per subcommand. The
 * generation subcommands delegate to a Generator built on the current connection and call its
 * Destroy when done. The changelog subcommands get a Liquibase instance from getLiquibase, which
 * resolves the changelog against the context's current directory. Results and errors go back to
 * the context as localized messages; diff opens a second connection and writes its output through
 * writeFile, toString and toChangeLog.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.util.Service;

/**
 * Liquibase command handler
 *
 */
public class liquibaseCommand extends CommandListener implements IHelp, SQLCLService{

    /**
     * Subcommand list, compared against the lower-cased second word. A second word not in this
     * list makes handleEvent print the general help instead of running anything. "help" is
     * included so that "lb help genobject" passes this check and reaches the help branch.
     */
    private static List<String> commands = new ArrayList<String>() {{
           add("genobject");
           add("genschema");
           add("gencontrolfile");
           add("update");
           add("updatesql");
           add("rollback");
           add("diff");
           add("status");
           add("validate");
           add("changelogsync");
           add("listlocks");
           add("releaselocks");
           add("clearchecksums");
           add("help");
    }};
    
    /**
     * Base name of the file gencontrolfile writes. Lower-cased with ".XML" appended, it becomes
     * "controller.xml", which is then resolved against the current directory.
     */
    public static final String CONTROLLER_STRING = "controller"; //$NON-NLS-1$
        
    /**
     * Command word this listener is registered under. handleEvent also accepts the shorter "lb"
     * prefix on its own.
     */
    @Override
    public String getCommand() {
        return "LIQUIBASE";
    }
    
    /**
     * Overview text, printed for a bare command, an unknown subcommand, or a first word that fails
     * the prefix check.
     */
    @Override
    public String getHelp() 
    {
        return Messages.getString("LB_HELP_OVERVIEW");   //$NON-NLS-1$
    }

    /**
     * Marks this command as not being a SQL*Plus command.
     */
    @Override
    public boolean isSqlPlus() {
        return false;
    }

    /**
     * No setup is needed before a command runs; all the work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // do nothing          
    }
    
    /**
     * No cleanup is needed after a command runs; each branch of handleEvent releases its own
     * Generator or extra connection.
     */
    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // do nothing     
    }
   
    
    /**
     * Get the Liquibase for the given connection and changelog
     * @param ctx
     * @param changelog
     * @param current
     * @param conn
     * @return {@link Liquibase}
     */
    private Liquibase getLiquibase(ScriptRunnerContext ctx, String changelog, String current, DatabaseConnection conn) throws LiquibaseException{
        // Builds the Liquibase object used by most changelog subcommands. The changelog path is
        // passed through ctx.prependCD, and the directory argument chooses the root of the
        // resource accessor that Liquibase uses to find files.
        Liquibase liquibase = null;
        
        // A null changelog, which diff passes because it needs none, becomes an empty string so
        // that prependCD always receives a non-null value.
        if (changelog != null)
            changelog =  StringUtils.trim(changelog);
        else
            changelog = ""; //$NON-NLS-1$
        
        File lwd = null;
        
        // With no directory given, new File("") names no existing directory, so the null case ends
        // in the else branch below with the default accessor.
        if (current == null){
        	lwd = new File("");
        }else{
        	lwd = new File(current);
        }
        
        // When the directory exists, the accessor is rooted at its absolute path, so the changelog
        // and the files it includes are looked up under that directory. Otherwise the default
        // FileSystemResourceAccessor is used.
        if (lwd != null && lwd.isDirectory()) {
            liquibase = new Liquibase(ctx.prependCD(changelog), new FileSystemResourceAccessor(lwd.getAbsolutePath()), conn);
        }
        else {
            liquibase = new Liquibase(ctx.prependCD(changelog), new FileSystemResourceAccessor(), conn);
        }
              
        return liquibase;    
    }
        
    /**
     * Displays genObject Help
     * @param ctx
     */
    private void genObjectHelp(ScriptRunnerContext ctx) {
        // Prints the full genobject help: the general text, the list of object types, the ORDS and
        // APEX sections, and then the APEX export usage.
        ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
        ctx.write(Messages.getString("LB_OBJECT_TYPES"));
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
        // The APEXExport instance is created here only to get its common usage text; nothing is
        // exported.
        APEXExport genApex = new APEXExport(true);
        ctx.write(genApex.commonUsage());
    }


    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // The prefix test runs on the lowered SQL with whitespace stripped, so "LB update" and "lb
        // update" both match. It also matches any statement that merely starts with these letters.
        // The first word is then checked on its own at the next test, and a first word that fails
        // it prints the general help. The statement is still reported as handled in that case.
        if (cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("lb") || cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("liquibase")) {//$NON-NLS-1$ //$NON-NLS-2$
            // Replaces every run of two or more whitespace characters with one space, so split("
            // ") yields no empty words. For example, "lb  update   db.xml" becomes the words "lb",
            // "update" and "db.xml".
            String lb_cmd = cmd.getSql().replaceAll("\\s{2,}", " ").trim(); // 2 or more spaces removed and trimmed //$NON-NLS-1$ //$NON-NLS-2$

            
            String[] cmdParts = lb_cmd.split(" "); //$NON-NLS-1$
            // len includes the command word, so len 2 means only a subcommand was given and len 3
            // means one argument was given.
            int len = cmdParts.length;

            if (matches("lb", cmdParts[0].toLowerCase()) || matches("liquibase", cmdParts[0].toLowerCase())) { //$NON-NLS-1$ //$NON-NLS-2$

                // A bare "lb" and an unknown subcommand both print the overview and return true,
                // so the statement is not passed on to other handlers.
                if (len < 2) {
                    ctx.write(getHelp());
                    return true;
                } else if (!commands.contains(cmdParts[1].toLowerCase())) {
                    ctx.write(getHelp());
                    return true;
                }
                
                // check connection first
                try {
                    // isValid waits up to 10 seconds. The check comes before every subcommand,
                    // including help, so even "lb help" reports a missing connection when the
                    // session has none.
                    if (conn == null || !conn.isValid(10)) {
                        ctx.write(Messages.getString("LB_NO_CONNECTION"));
                        return true;
                    }
                } catch (SQLException e) {
                    ctx.write(Messages.getString("LB_NO_CONNECTION"));
                    return true;
                }

                // The third word picks the help topic, and only genobject looks at a fourth word.
                // A topic that matches no branch prints nothing at all.
                if (cmdParts[1].equalsIgnoreCase("help")) { //$NON-NLS-1$

                    if (len <= 2) {
                        ctx.write(getHelp());
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("genobject")) { //$NON-NLS-1$
                        // "lb help genobject apex" prints only the APEX section, without the APEX
                        // export usage that genObjectHelp adds.
                        if (len > 3 && cmdParts[3].equalsIgnoreCase("APEX"))//$NON-NLS-1$
                            ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));//$NON-NLS-1$
                        else if (len > 3 && cmdParts[3].equalsIgnoreCase("ORDS"))//$NON-NLS-1$ 
                            ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));//$NON-NLS-1$  
                        else 
                            genObjectHelp(ctx);
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("genschema")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_GENSCHEMA"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("gencontrolfile")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_GENCONTROLFILE"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("update")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_UPDATE"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("updatesql")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("rollback")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("diff")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_DIFF"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("status")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_STATUS"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("validate")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_VALIDATE"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("changelogsync")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("listlocks")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("releaselocks")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
                    }
                    
                    else if (len > 2 && cmdParts[2].equalsIgnoreCase("clearchecksums")) { //$NON-NLS-1$
                        ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
                    }    
                }
              
                else if (cmdParts[1].equalsIgnoreCase("genobject")) { //$NON-NLS-1$

                    // With no object type, for example just "lb genobject", the full genobject
                    // help is printed.
                    if (cmdParts.length < 3) {
                        genObjectHelp(ctx);
                        return true;
                    }
                    
                    // The type is upper-cased here and used in both the generated file name and
                    // the Generator call.
                    String oType = cmdParts[2].toUpperCase();

                    // With a type but no name (len 3), APEX prints its help and usage, and any
                    // other type prints the general help and type list. ORDS is excluded from this
                    // test because it is valid with no further words.
                    if (len < 4 && !oType.equalsIgnoreCase("ords")) { //$NON-NLS-1$
                        if (oType.equalsIgnoreCase("apex")) {
                            ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
                            APEXExport genApex = new APEXExport(true);
                            ctx.write(genApex.commonUsage());
                        }
                        else {
                            ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
                            ctx.write(Messages.getString("LB_OBJECT_TYPES"));
                        }
                    }
                   
                    else if (len == 4 && !oType.equalsIgnoreCase("apex") && !oType.equalsIgnoreCase("ords") ) { //$NON-NLS-1$ 
                        String oName = null;
                        // A name that contains a double quote goes to Service.handleMixedCase. Any
                        // other name is upper-cased, which matches how Oracle stores unquoted
                        // identifiers.
                        if (cmdParts[3].contains("\"")) //$NON-NLS-1$
                            oName = Service.handleMixedCase(cmdParts[3], true);
                        else
                            oName = cmdParts[3].toUpperCase();
                        
                        Generator gen = new Generator(conn, ctx);
                        
                        // For example, "lb genobject table emp" gives oName EMP, oType TABLE and
                        // the file name "emp_table.xml".
                        String fileName = (oName + "_" + oType + ".xml").toLowerCase();//$NON-NLS-1$ //$NON-NLS-2$
                        
                        int count = 1;

                        // Existence is checked on the path resolved by prependCD, but
                        // writeChangeLog receives the bare fileName. When emp_table.xml exists,
                        // the loop tries emp_table1.xml, then emp_table2.xml, and so on, with the
                        // counter placed straight after the type.
                        File file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
                        while (file.exists()) {
                            fileName = (oName + "_" + oType + (count++) + ".xml").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
                            file = new File((ctx.prependCD(FileUtils.decodeIfFile(fileName))));
                        }
                        
                        // An IOException reports the file as not created. Any other exception is
                        // ignored and prints nothing. Destroy runs in the finally block in every
                        // case.
                        try {
                            try {
                                gen.writeChangeLog(oType, oName, fileName);
                                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
                            } catch (IOException e) {
                                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName));
                            } catch (Exception e) {
                                // don't care             
                            }
                        }
                        finally {
                            gen.Destroy();
                        }
                    } else if (oType.equalsIgnoreCase("apex")) {
                        
                        // Every word after "apex" is forwarded unchanged. For example, a six-word
                        // command copies words 3 to 5 into a three-element args array.
                        Generator gen = new Generator(conn, ctx);
                        String[] args = new String[cmdParts.length-3];
                        System.arraycopy(cmdParts, 3, args, 0, cmdParts.length - 3);
                        gen.setApexArgs(args);

                        // A failure returns with no message. The finally block still calls Destroy
                        // before the return takes effect. On success the created-file message gets
                        // an empty name, because the file name is chosen inside the Generator.
                        try {
                            gen.writeApexChangeLog();
                        } catch (Exception e) {
                            return true;
                        }
                        finally {
                            gen.Destroy();
                        }
                        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "")); //$NON-NLS-1$ //$NON-NLS-2$
                        return true;
                    }
                    else if (oType.equalsIgnoreCase("ords")) {//$NON-NLS-1$
                        // The accepted ORDS forms are: "ords" alone; "ords <enable>"; "ords
                        // <enable> <privs>"; "ords -module <name>"; "ords -module <name>
                        // <enable>"; and "ords -module <name> <enable> <privs>". Both flags
                        // default to true. Boolean.parseBoolean returns true only for "true" in
                        // any case, so a word such as "yes" turns a flag off.
                        Generator gen = new Generator(conn, ctx);
                        
                        String module = null;
                        boolean enable_schema = true;
                        boolean include_privs = true;
                        
                        
                        if (cmdParts.length == 3) {
                            module = null;
                        } else if (cmdParts.length == 4 && !cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$
                            enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                        }
                        else if (cmdParts.length == 5 && !cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$
                            enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                            include_privs = Boolean.parseBoolean(StringUtils.trim(cmdParts[4]));
                        }
                        else  if (cmdParts.length == 4 && cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$ 
                             ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));//$NON-NLS-1$
                             return true;
                        }
                        else if (cmdParts.length == 5 && cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$
                            module = cmdParts[4];
                        }
                        else if (cmdParts.length == 6 && cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$
                            module = cmdParts[4];
                            enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[5]));
                        }
                        else if (cmdParts.length == 7 && cmdParts[3].equalsIgnoreCase("-module")) {//$NON-NLS-1$
                            module = cmdParts[4];
                            enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[5]));
                            include_privs = Boolean.parseBoolean(StringUtils.trim(cmdParts[6]));
                        }
                        else {
                            ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));//$NON-NLS-1$
                            gen.Destroy();
                            return true;
                        }
                        
                        // Module "HR" gives the base name "ords-rest_hr", and no module gives
                        // "ords-rest_schema". The ".xml" extension is added only when the file is
                        // resolved below.
                        String fileName = null;
                        if (module != null) {
                            fileName = ("ords-rest_" + module).toLowerCase();//$NON-NLS-1$
                        }
                        else {
                            fileName = "ords-rest_schema";//$NON-NLS-1$
                        }
                        
                        int count = 1;

                        File file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName + ".xml")));
                        
                        // numbered suffixes are appended to the base name, not to the previous candidate
                        String baseName = fileName;
                        // For example, if ords-rest_schema.xml exists, the loop tries
                        // ords-rest_schema1.xml and then ords-rest_schema2.xml until it finds a
                        // path that is free.
                        while (file.exists()) {
                            fileName = (baseName + (count++) + ".xml").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
                            file = new File((ctx.prependCD(FileUtils.decodeIfFile(fileName))));
                        }

                        // The first candidate's fileName still lacks ".xml", so the name is taken
                        // back from the resolved File. Its last path segment gives the Generator a
                        // bare name with the extension in both the first and the suffixed cases.
                        fileName = file.getName();
                        // A failure returns silently after Destroy runs in the finally block. Only
                        // a successful write prints the created-file message.
                        try {
                            gen.writeOrdsChangeLog(fileName, module, enable_schema, include_privs);
                        } catch (Exception e) {
                            return true;
                        }
                        finally {
                            gen.Destroy();
                        }
                        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName)); //$NON-NLS-1$
                        return true;
                    }
                    else {
                        ctx.write(getHelp());
                    }
                }

                
                else if (cmdParts[1].equalsIgnoreCase("genschema")) { //$NON-NLS-1$
                    // Positional flags: the third word sets public synonyms, the fourth sets
                    // grants, and the fifth sets the report flag. The defaults are report true and
                    // the other two false. Six or more words match no branch and keep all the
                    // defaults without any message.
                    boolean report = true;
                    boolean pubSyns = false;
                    boolean grants = false;
                    
                    if (cmdParts.length == 3) {
                        pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                    }
                    else if (cmdParts.length == 4) {
                        pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                        grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                    }
                    else if (cmdParts.length == 5) {
                        pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                        grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                        report = Boolean.parseBoolean(StringUtils.trim(cmdParts[4]));
                    }
                    
                    // Destroy runs in the finally block even if the schema export throws.
                    Generator gen = new Generator(conn, ctx);
                    try {
                        gen.doSchemaExport(report, pubSyns, grants);
                    }
                    finally {
                        gen.Destroy();
                    }
                } else if (cmdParts[1].equalsIgnoreCase("gencontrolfile")) { //$NON-NLS-1$
                   
                    Generator gen = new Generator(conn, ctx);
                    // The control file always gets the fixed name controller.xml in the current
                    // directory. Unlike genobject, there is no numbered-suffix search here.
                    String fileName = ctx.prependCD((CONTROLLER_STRING + ".XML").toLowerCase());//$NON-NLS-1$

                    try {
                        gen.writeMasterLog(fileName);
                        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName)); //$NON-NLS-1$
                    } catch (IOException e) {
                        ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName)); //$NON-NLS-1$
                    } finally
                    {
                        gen.Destroy();
                    }
                } else if (cmdParts[1].equalsIgnoreCase("update")) { //$NON-NLS-1$
                    // The form is "lb update <changelog> [includeSchema]"; the changelog is
                    // required.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_UPDATE"));
                    } else {
                        try {
                            // prependCD("") supplies the current directory, which getLiquibase
                            // uses as the resource root when it is an existing directory.
                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), new JdbcConnection(conn)); //$NON-NLS-1$
                            Database database = liquibase.getDatabase();
                            // The optional fourth word only has an effect on OracleDatabaseV2. It
                            // is parsed with parseBoolean, so anything other than "true" turns
                            // schema inclusion off.
                            if (cmdParts.length > 3 && (database instanceof OracleDatabaseV2)) {
                            	 ((OracleDatabaseV2)database).includeSchema(Boolean.parseBoolean(StringUtils.trim(cmdParts[3])));                   
                            }
                            
                            try {
	                            // The log name is the changelog word as typed, plus the current
	                            // time in milliseconds, plus ".log", for example
	                            // "db.xml-<millis>.log". It is not passed through prependCD, so a
	                            // relative name resolves against the process working directory.
	                            String fileName = cmdParts[2] + "-" + new Date().getTime() + ".log";
								FileOutputStream fw = new FileOutputStream(fileName);
								BufferedOutputStream out = new BufferedOutputStream(fw);
								((OracleDatabaseV2)database).setOutWriter(out);
							} catch (FileNotFoundException e) {
								ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
							}
                            
                            // An empty Contexts and an empty LabelExpression apply no context or
                            // label filter to the changesets.
                            liquibase.update(new Contexts(), new LabelExpression());
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("updatesql")) { //$NON-NLS-1$
                    // The form is "lb updatesql <changelog> [includeSchema]". Each change in each
                    // changeset is turned into SQL statements in changelog order, and the SQL
                    // generator then renders each statement.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
                    } else {
                        try {
                            StringBuilder sqlString = new StringBuilder();
                            
                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), new JdbcConnection(conn)); //$NON-NLS-1$
                            Database database = liquibase.getDatabase();
                            if (cmdParts.length > 3 && (database instanceof OracleDatabaseV2)) {
                           	 ((OracleDatabaseV2)database).includeSchema(Boolean.parseBoolean(StringUtils.trim(cmdParts[3])));
                           }
                            
                            DatabaseChangeLog changeLog = liquibase.getDatabaseChangeLog();
                                                  
                            List<ChangeSet> changeSets = changeLog.getChangeSets();
                            for (ChangeSet changeSet : changeSets) {
                                List<Change> changes = changeSet.getChanges();
                               
                                for (Change change: changes) {
                                    
                                    SqlStatement[] generateStatements = change.generateStatements(database);
                                    
                                    for (SqlStatement sqlStatement : generateStatements) {
                                        SqlGeneratorFactory instance = SqlGeneratorFactory.getInstance();                                        

                                        Sql[] generateSql = instance.generateSql(sqlStatement, database);

                                        for (Sql sql : generateSql) {
                                            // Each rendered SQL string is appended back to back,
                                            // with nothing added between statements.
                                            sqlString.append(sql.toSql());
                                        }
                                    }
                                }
                            }
                            
                            // A changelog that yields no SQL prints a dedicated message instead of
                            // a blank block.
                            if (sqlString.length() == 0) {
                                ctx.write("\n" + Messages.getString("LB_NO_UPDATESQL") );
                            }
                            else {
                                ctx.write("\n" + sqlString.toString() + "\n");
                            }

                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException | UnexpectedLiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }                         
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("rollback")) { //$NON-NLS-1$
                    // The form is "lb rollback <changelog> <count>"; both words are required.
                    if (cmdParts.length < 4) {
                        ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
                    } else {
                        try {
                            // The matching Database implementation is looked up first, and its
                            // connection is what getLiquibase wraps.
                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                            
                            // A count that is not a number, such as "two", throws
                            // NumberFormatException, which is caught below to print the rollback
                            // help. A valid count rolls back that many of the most recently
                            // applied changesets.
                            int count = Integer.valueOf(cmdParts[3]);
                            liquibase.rollback(count, new Contexts(), new LabelExpression()); 
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            // A LiquibaseException whose cause is RollbackImpossibleException gets
                            // its own message. Any other cause prints the generic error.
                            if (e.getCause() instanceof RollbackImpossibleException) {
                                ctx.write(Messages.getString("LB_NO_ROLLBACK"));
                            }
                            else {
                                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                            }
                        } catch (NumberFormatException e) {
                            ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("diff")) { //$NON-NLS-1$
                    // The form is "lb diff <host:port/service> <user> <password> [verbose]". The
                    // first argument is appended to "jdbc:oracle:thin:@" to open a second
                    // connection.
                    if (cmdParts.length < 5) {
                        ctx.write(Messages.getString("LB_HELP_DIFF"));
                    } else {
                        Connection c = null;
                        try {
                            c = DriverManager.getConnection("jdbc:oracle:thin:@" + cmdParts[2], cmdParts[3], cmdParts[4]); //$NON-NLS-1$
                            
                            // This Liquibase object has no changelog and wraps the second
                            // connection. It is only used to run the diff.
                            Liquibase liquibase = getLiquibase(ctx, null, null, new JdbcConnection(c));
                          
                            // The current session is the diff source and the second connection is
                            // the target, passed in that order to liquibase.diff with the standard
                            // compare control.
                            Database source = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                            Database dest = liquibase.getDatabase();
                            
                            DiffResult diff = liquibase.diff(source, dest, CompareControl.STANDARD);
                           
                            // A sixth word of "true" writes a text report to diffResult.txt. Any
                            // other sixth word, or none, writes a changelog to diffResult.xml.
                            // Both fixed names go through writeFile, whose FileWriter truncates,
                            // so each diff replaces the previous output.
                            if (cmdParts.length == 6 && Boolean.parseBoolean(cmdParts[5])) {
                                //verbose
                                writeFile("diffResult.txt", ctx, toString(diff)); //$NON-NLS-1$
                                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.txt")); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            else {                              
                                writeFile("diffResult.xml", ctx, toChangeLog(diff)); //$NON-NLS-1$
                                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.xml")); //$NON-NLS-1$ //$NON-NLS-2$
                            }  

                        } catch (SQLException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        } catch (UnsupportedEncodingException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_ENCODING_ERROR"), e.getMessage()));
                        } catch (ParserConfigurationException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_PARSER_ERROR"), e.getMessage()));
                        } catch (IOException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                        } finally {
                            try {
                                // The second connection is closed here on every path and close
                                // errors are ignored. The session's own connection is left open.
                                if (c != null) c.close();
                            } catch (SQLException e) { }
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("status")) { //$NON-NLS-1$
                    // The form is "lb status <changelog>". This branch builds Liquibase directly
                    // from the Database object, but uses the same current-directory choice of
                    // accessor as getLiquibase.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_STATUS"));
                    } else {
                        try {

                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = null;
                            
                            File lwd = new File(ctx.prependCD(""));
                            
                            if (lwd != null && lwd.isDirectory()) {
                                liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
                            }
                            else {
                                liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(), database);
                            }
                            // The first argument, true, asks for the verbose report. Output goes
                            // through a writer wrapped around the context's output stream.
                            liquibase.reportStatus(true, new Contexts(), new OutputStreamWriter(ctx.getOutputStream()));
                            
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }
                } 
                
                else if (cmdParts[1].equalsIgnoreCase("validate")) { //$NON-NLS-1$
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_VALIDATE"));
                    } else {
                        try {

                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                            
                            
                            // validate throws when the changelog fails validation, so the
                            // valid-file message is printed only when it passes.
                            liquibase.validate();
                            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_VALID"), cmdParts[2]));
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("changelogsync")) { //$NON-NLS-1$
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
                    } else {

                        try {

                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                           
                            // Output goes to "changelogsync_" plus the changelog word, for example
                            // "changelogsync_db.xml", resolved against the current directory. The
                            // Writer overload of changeLogSync writes the SQL to that file instead
                            // of running it, and the labels are passed as null.
                            String fileName = "changelogsync_" + cmdParts[2]; //$NON-NLS-1$

                            BufferedWriter writer = new BufferedWriter(new FileWriter (ctx.prependCD(FileUtils.decodeIfFile(fileName))));
                            // The writer is closed in the finally block even if the sync throws. A
                            // failure to open the file surfaces as the IOException caught below.
                            try {
                                liquibase.changeLogSync(new Contexts(), null, writer);
                            } finally {
                                writer.close();
                            }

                            ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName)); //$NON-NLS-1$
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        } catch (IOException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("listlocks")) { //$NON-NLS-1$
                    // The changelog word is still required here, even though only the lock table
                    // is read. Locks are printed as tab-separated ID and USER lines.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
                    } else {

                        try {
                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                        
                            DatabaseChangeLogLock[] locks = liquibase.listLocks();
                           
                            if (locks.length > 0) {
                                ctx.write("\nID\t\tUSER\n");
                                for (DatabaseChangeLogLock lock : locks) {
                                    ctx.write(lock.getId() + "\t\t" + lock.getLockedBy() + "\n");
                                }
                            } else {
                                ctx.write(Messages.getString("LB_NO_LOCKS") );
                            }
                            
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("releaselocks")) { //$NON-NLS-1$
                    // forceReleaseLocks clears the changelog lock no matter which user holds it.
                    // The success message echoes the changelog word.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
                    } else {

                        try {
                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                        
                            liquibase.forceReleaseLocks();

                            ctx.write(MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"), cmdParts[2]));
                            
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }
                }
                
                else if (cmdParts[1].equalsIgnoreCase("clearchecksums")) { //$NON-NLS-1$
                    // The form is "lb clearchecksums <changelog>". clearCheckSums removes the
                    // stored checksums, so Liquibase recomputes them on the next run against this
                    // changelog.
                    if (cmdParts.length < 3) {
                        ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
                    } else {

                        try {

                            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));

                            Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                      
                            liquibase.clearCheckSums();
                            ctx.write(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), cmdParts[2]));
                        } catch (DatabaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                        } catch (LiquibaseException e) {
                            ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                        }
                    }                    
                }
            }
            else {
                ctx.write(getHelp());
            }
            // Any statement that passed the prefix test is reported as handled, even after an
            // error message. Returning false lets other listeners handle the statement.
            return true;
        }

        return false;
    }
    
    /**
     * Writes the text to a file resolved against the current directory. FileWriter uses the
     * platform default charset and replaces any existing file of the same name.
     */
    private void writeFile(String fileName, ScriptRunnerContext ctx, String data) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter (ctx.prependCD(FileUtils.decodeIfFile(fileName))));
        writer.write(data);
        writer.close();
    }
    
    /**
     * Renders the diff as a readable report. The report is printed into a UTF-8 PrintStream backed
     * by a byte buffer, and the buffer is then decoded as UTF-8 so the text comes back unchanged.
     * Closing the stream flushes it before the buffer is read.
     */
    private String toString(DiffResult diffResult) throws UnsupportedEncodingException, DatabaseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
       
        PrintStream printStream = new PrintStream(out, true, "UTF-8");
        
        DiffToReport diffToReport = new DiffToReport(diffResult, printStream);
        diffToReport.print();
        printStream.close();
        return out.toString("UTF-8");
    }
    
    /**
     * Renders the diff as changelog XML through the same UTF-8 buffer approach used in toString.
     */
    private String toChangeLog(DiffResult diffResult) throws DatabaseException, ParserConfigurationException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        PrintStream printStream = new PrintStream(out, true, "UTF-8");
        
        DiffOutputControl diffOutputControl = new DiffOutputControl();
        
        // With catalog and schema turned off, the generated changes carry no catalog or schema
        // qualifiers.
        diffOutputControl.setIncludeCatalog(false);
        diffOutputControl.setIncludeSchema(false);
        
        DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, diffOutputControl);
        diffToChangeLog.print(printStream);
        
        printStream.close();
        return out.toString("UTF-8");//$NON-NLS-1$
    }

     /**
      * Returns the runtime class, so a subclass of this listener reports its own class.
      */
     @Override
     public Class< ? extends CommandListener> getCommandListener() {
         return getClass();
     }
}
