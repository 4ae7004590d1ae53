/*
 * Runs StoredProceduresManager.main end to end. Each test puts compiled test procedures into jars
 * under a temporary root. It then runs main with one command plus the shared -output, -path and
 * -databaseName arguments, and compares the output file line by line. Execute runs first write
 * their escaped inputs to a file, one value per line.
 */
package com.solsavia.storedprocedure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each command as main does, with procedures that the test puts into jars in a temporary
 * Procedures folder.
 */
public class StoredProceduresManagerTest {

    private static final String DATABASE = "storedproceduretest";
    /**
     * Procedures in this per-database folder beat same-named ones in the shared Procedures folder.
     */
    private static final String DATABASE_PROCEDURES = "Databases/" + DATABASE + ".db/Procedures";

    @Rule
    public TemporaryFolder _root = new TemporaryFolder();

    @Test
    public void descriptionListsProceduresAndTheDatabaseFolderWins() throws Exception {
        putInProceduresFolder(DATABASE_PROCEDURES, Pair.class);
        // Note has no no-argument constructor, so it is skipped and the scan goes on.
        putInProceduresFolder("Procedures", ShadowPair.class, Note.class, Guestbook.class);

        // Each procedure gives four lines: its name, its input count, its call text and its type.
        // Only Pair's "pair" appears, and the shared folder's copy is not used.
        assertEquals(Arrays.asList("pair", "2", "call pair(a, b)", "returnsResult",
            "guestbook", "2", "call guestbook(name, message)", "returnsResult", "<end>"),
            run("-description", "1"));
    }

    @Test
    public void parametersWriteSixLinesIndexedPerColumnType() throws Exception {
        putInProceduresFolder(DATABASE_PROCEDURES, Pair.class);

        // Each parameter gives six lines: procedure, name, an index counted separately per column
        // type, the column type code (1 when none is given, 3 for procedureColumnResult), the type
        // (char unless given) and the description.
        assertEquals(Arrays.asList("pair", "a", "1", "1", "char", "first value",
            "pair", "b", "2", "1", "char", "second value",
            "pair", "value", "1", "3", "char", "the value",
            "pair", "length", "2", "3", "int", "its length", "<end>"),
            run("-parameters", "1"));
    }

    @Test
    public void executeDecodesInputsAndWritesEscapedRows() throws Exception {
        putInProceduresFolder("Procedures", Pair.class);

        // The header line is followed by the result column names joined by '|' and the column
        // count, then each row's escaped values with "." between rows. Under NSUTF8, \195\169
        // decodes to one character, so the length is 4, and \t to one tab, so 3.
        assertEquals(Arrays.asList("*OBv9.0*", "value|length", "2",
            "caf\\195\\169", "4", ".", "a\\tb", "3", "<end>"),
            execute("pair", "caf\\195\\169", "a\\tb"));
    }

    @Test
    public void executeWithAConnectionReadsBackTheRowsOfEveryRun() throws Exception {
        putInProceduresFolder("Procedures", Guestbook.class);
        // Guestbook's rows are kept in this file in the working directory, so it is removed before
        // and after to start and end empty.
        File database = new File(DATABASE + ".mv.db");
        Files.deleteIfExists(database.toPath());
        try {
            // The first run stores ann's row, and the second run returns both rows in insert
            // order.
            execute("guestbook", "ann", "hello");

            assertEquals(Arrays.asList("*OBv9.0*", "name|message", "2",
                "ann", "hello", ".", "bob", "hi\\tthere", "<end>"),
                execute("guestbook", "bob", "hi\\tthere"));
        } finally {
            Files.deleteIfExists(database.toPath());
        }
    }

    @Test
    public void missingRequiredArgumentWritesUsage() throws Exception {
        // A -procedureName run without the -userName and -input that execute adds gets only the
        // usage line and the end marker.
        assertEquals(Arrays.asList("usage: -procedureName <procedure> -databaseName <dbname> -hostName <hostname> -databasePort <dbport> -userName <user> -password <password>", "<end>"),
            run("-procedureName", "pair", "-hostName", "localhost"));
    }

    @Test
    public void unknownProcedureOrWrongInputCountWritesNoEnd() throws Exception {
        putInProceduresFolder("Procedures", Pair.class);

        // Both an unknown name and a single input, where pair defines two, stop before the end
        // marker.
        assertFalse(execute("missing", "x", "y").contains("<end>"));
        assertFalse(execute("pair", "x").contains("<end>"));
    }

    /**
     * Writes the given classes into one jar named after the first class. Each entry holds the
     * class file read through the test class loader under its package path.
     */
    private void putInProceduresFolder(String p_folder, Class... p_classes) throws Exception {
        File folder = new File(_root.getRoot(), p_folder);
        folder.mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, p_classes[0].getSimpleName() + ".jar")));
        for (Class aClass : p_classes) {
            String entryName = aClass.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new ZipEntry(entryName));
            jar.write(Files.readAllBytes(Paths.get(aClass.getClassLoader().getResource(entryName).toURI())));
        }
        jar.close();
    }

    private List<String> execute(String p_procedureName, String... p_escapedInputs) throws Exception {
        StringBuilder input = new StringBuilder();
        for (String anInput : p_escapedInputs) {
            input.append(anInput).append('\n');
        }
        // The last newline of the file ends no value, so the file ends with one more.
        input.append('\n');
        File inputFile = _root.newFile();
        Files.write(inputFile.toPath(), input.toString().getBytes(StandardCharsets.US_ASCII));
        return run("-procedureName", p_procedureName, "-hostName", "localhost", "-userName", "sa",
            "-input", inputFile.getPath(), "-encoding", "NSUTF8");
    }

    /**
     * The guestbook test expects only the second run's lines, so each run replaces output.txt,
     * which is read back as UTF-8.
     */
    private List<String> run(String... p_arguments) throws Exception {
        File output = new File(_root.getRoot(), "output.txt");
        List<String> arguments = new ArrayList<String>(Arrays.asList(p_arguments));
        arguments.addAll(Arrays.asList("-output", output.getPath(),
            "-path", _root.getRoot().getPath() + File.separator, "-databaseName", DATABASE));
        StoredProceduresManager.main(arguments.toArray(new String[0]));
        return Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Needs no connection and returns one row per input, holding the input and its character
     * count.
     */
    public static class Pair extends StoredProcedure {
        public String getProcedureType() { return procedureReturnsResult; }
        public String getProcedureName() { return "pair"; }
        public boolean requiresDatabaseConnection() { return false; }

        public void defineParamDescription() {
            addParamDescription("a", "first value");
            addParamDescription("b", "second value");
            // The column type is set and the type stays char, while the four-argument form below
            // also sets the type.
            addParamDescription("value", "the value", DatabaseMetaData.procedureColumnResult);
            addParamDescription("length", "its length", DatabaseMetaData.procedureColumnResult, "int");
        }

        public Vector executeProcedureWithParameters(Vector p_params, Connection p_connection) {
            ResultSetVector result = new ResultSetVector();
            for (int i = 0; i < p_params.size(); i++) {
                String value = (String)p_params.elementAt(i);
                result.addResultRow();
                result.addResult(value);
                result.addResult(String.valueOf(value.length()));
            }
            return result;
        }
    }

    /**
     * Has the same name as Pair but sits in the shared folder, which shows which copy the manager
     * picks.
     */
    public static class ShadowPair extends StoredProcedure {
        public String getProcedureType() { return procedureNoResult; }
        public String getProcedureName() { return "pair"; }
        public boolean requiresDatabaseConnection() { return false; }
        public void defineParamDescription() { }
        public Vector executeProcedureWithParameters(Vector p_params, Connection p_connection) { return null; }
    }

    public class Note { }

    /**
     * Needs a connection, so its table and rows persist in the database between runs.
     */
    public static class Guestbook extends StoredProcedure {
        public String getProcedureType() { return procedureReturnsResult; }
        public String getProcedureName() { return "guestbook"; }
        public boolean requiresDatabaseConnection() { return true; }

        public void defineParamDescription() {
            addParamDescription("name", "who writes");
            addParamDescription("message", "what they write");
            addParamDescription("name", "who wrote", DatabaseMetaData.procedureColumnResult);
            addParamDescription("message", "what they wrote", DatabaseMetaData.procedureColumnResult);
        }

        public Vector executeProcedureWithParameters(Vector p_params, Connection p_connection) throws Exception {
            // IF NOT EXISTS lets every later run reuse the table and its rows.
            p_connection.createStatement().execute("CREATE TABLE IF NOT EXISTS guestbook"
                + " (id INT GENERATED BY DEFAULT AS IDENTITY, name VARCHAR(100), message VARCHAR(1000))");
            PreparedStatement insert = p_connection.prepareStatement("INSERT INTO guestbook (name, message) VALUES (?, ?)");
            insert.setString(1, (String)p_params.elementAt(0));
            insert.setString(2, (String)p_params.elementAt(1));
            insert.executeUpdate();
            // Reads every row, not just the new one, ordered by generated id so older entries come
            // first.
            ResultSet rows = p_connection.createStatement().executeQuery("SELECT name, message FROM guestbook ORDER BY id");
            ResultSetVector result = new ResultSetVector();
            while (rows.next()) {
                result.addResultRow();
                result.addResult(rows.getString(1));
                result.addResult(rows.getString(2));
            }
            return result;
        }
    }

}
