package com.solsavia.storedprocedure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The StoredProceduresManager class is the central class that handles the meta data needed to call a stored procedure.
 * It can either 'describe' the registered stored procedures and their parameters, or it can execute the referenced
 * stored procedure by name. Results are written to the output file given in the call arguments.
 */
public class StoredProceduresManager {

	/*
	 * The logger
	 */
	protected Log _logger = LogFactory.getLog(StoredProceduresManager.class);

	/*
	 * Version marker written at the start of the data each stored procedure returns.
	 */
	private static final String VERSION = "*OBv9.0*";

	/*
	 * The command line argument keys.
	 */
	private static final String ARGUMENT_OUTPUT = "-output";
	private static final String ARGUMENT_DESCRIPTION = "-description";
	private static final String ARGUMENT_PARAMETERS = "-parameters";
	private static final String ARGUMENT_PATH = "-path";
	private static final String ARGUMENT_JAR_PATH = "-jar";
	private static final String ARGUMENT_DATABASE = "-databaseName";
	private static final String ARGUMENT_PROCEDURE = "-procedureName";
	private static final String ARGUMENT_DATABASE_PORT = "-databasePort";
	private static final String ARGUMENT_HOST = "-hostName";
	private static final String ARGUMENT_USER = "-userName";
	private static final String ARGUMENT_PASSWORD = "-password";
	private static final String ARGUMENT_INPUT = "-input";
	private static final String ARGUMENT_DATABASE_ENCODING = "-encoding";
	
	/*
	 * Marks the end of the written output
	 */
	private static final String END_OF_OUTPUT = "<end>";

	/*
	 * The output stream
	 */
	private OutputStream _outputStream;

	/*
	 * The call arguments
	 */
	private Hashtable _callArguments;

	/*
	 * The _procedureDict maps the looks up table for Stored Procedure Names to Java Instances
	 */
	private Hashtable _procedureDict;

	/*
	 * The _procedureList is a list of instances of Stored Procedures
	 */
	private Vector _procedureList;

	/**
	 * Constructs a new StoredProceduresManager and processes the command.
	 */
	public StoredProceduresManager(String[] p_arguments)
	{
		try
		{
			// Any exception from init or processCommand is logged as fatal and never rethrown, so
			// main always returns normally. Output written before the failure remains in the file
			// without the end marker.
			init(p_arguments);
			processCommand();
		}
		catch (Exception exception)
		{
			getLogger().fatal(this, exception);
		}
		finally
		{
			// This runs even when init fails part way, so freeMemory must cope with a null output
			// stream.
			freeMemory();
		}
	}

	/**
	 * Initializes the fields of the object.
	 * 
	 * @param p_arguments The arguments
	 */
	protected void init(String[] p_arguments) throws Exception
	{
		_procedureList = new Vector();
		_procedureDict = new Hashtable();
		// Arguments must be parsed before the output stream is opened, because the output file
		// name comes from the call arguments. With no arguments at all, processInputs returns null
		// and getOutputFileName fails here.
		setCallArguments(processInputs(p_arguments));
		_outputStream = getFileOutputStream(getOutputFileName())	;
	}

	/**
	 * Frees all allocated objects.
	 */
	protected void freeMemory()
	{
		if (_outputStream != null)
		{
			try
			{
				_outputStream.close();
			}
			catch (IOException ex)
			{
				getLogger().error(ex);
			}

			// Clearing the field makes the output methods ignore later writes instead of writing
			// to a closed stream, and makes a second call to freeMemory do nothing.
			_outputStream = null;
		}
	}

	/**
	 * Processes the called java command.
	 */
	protected void processCommand() throws Exception 
	{
		if (isDescriptionCommand())
		{
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Processing a stored procedure DESCRIPTION command...");
			}
			// The description commands register every procedure (a null name filter), while the
			// execute path registers only the requested one.
			registerOBProcedures();
			describeProcedures();
		}
		else if (isParameterDescriptionCommand())
		{
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Processing a stored procedure PARAMETERS DESCRIPTION command...");
			}
			registerOBProcedures();
			describeProceduresParameters();
		}
		else
		{
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Processing a stored procedure EXECUTE command...");
			}
			executeStoredProcedure();
		}
	}

	/**
	 * Registers the OpenBase procedures.
	 */
	protected void registerOBProcedures() throws Exception
	{
		// A null name means every procedure found is registered, not only the first match.
		registerOBProcedures(null);
	}

	/**
	 * Registers the OpenBase procedure matching the specified procedure name.
	 */
	protected void registerOBProcedures(String p_procedureName) throws Exception
	{
		// First register the procedures inside the Procedures folder of the database
		registerOBProcedures(getFile(getDatabaseProceduresPath(getDatabaseName()), getProcedureJar()), p_procedureName);

		// Then register the procedures for this version of OpenBase (do not overwrite previous registeration)
		registerOBProcedures(getFile(getProceduresPath(), getProcedureJar()), p_procedureName);
	}

	/**
	 * Registers all the OpenBase procedures inside the specified procedure file.
	 * The procedure file can be either a class file, a jar file, or a directory.
	 * If the p_procedureName parameters is set, then when its procedure is found, registered and
	 * the execution of this method stops.
	 */
	private void registerOBProcedures(File p_file, String p_procedureName) throws Exception
	{
		if (getLogger().isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer("Registering stored procedures in ").append(p_file.getAbsolutePath());
			if (p_procedureName != null) {
				buffer.append(" for procedure called '")
				.append(p_procedureName)
				.append("'");
			}
			buffer.append("...");
			getLogger().debug(buffer);
		}

		// Whether this found anything is discarded, so both locations are always scanned even when
		// a single name was found in the first.
		registerOBProceduresForFile(p_file, p_procedureName);
	}

	/**
	 * Returns true if a proecure has been loaded from the specified file. False
	 * otherwise.
	 * 
	 * If the specified procedure file is a folder, all the stored procedure found
	 * found inside jars or classes are registered, otherwise, a single stored
	 * procedure will be registered.
	 */
	private boolean registerOBProceduresForFile(File p_file, String p_procedureName) throws Exception
	{
		boolean isRegistered = false;

		if (p_file.isDirectory())
		{
			File[] childrenFiles = p_file.listFiles();

			// listFiles returns null when the directory cannot be read, which makes this loop
			// throw a NullPointerException.
			for (int index = 0; index < childrenFiles.length; index++)
			{
				File aChildFile = childrenFiles[index];
				// Only plain files directly inside the folder are scanned; subdirectories are
				// skipped, not descended into.
				if (aChildFile.isFile())
				{
					// Each child overwrites the flag, so when no name filter is given the method
					// reports only the result of the last file. With a filter, the loop stops at
					// the first success, so true then means the name was found.
					isRegistered = registerOBProceduresForFile(aChildFile, p_procedureName);

					// If we asked to register only a single procedure and we have been
					// successfull, we stop the registration process.
					if ((p_procedureName != null) && isRegistered)
					{
						break;
					}
				}
			}
		}
		else if (p_file.isFile())
		{
			String extensionName = getExtensionNameForFile(p_file);
			// getExtensionNameForFile never returns null, so this check always passes. A name with
			// no dot returns the whole name, which matches neither "jar" nor "class".
			if (extensionName != null)
			{
				if ("jar".equals(extensionName))
				{
					isRegistered = registerOBProceduresForJarFile(p_file, p_procedureName);
				}
				else if ("class".equals(extensionName))
				{
					isRegistered = registerOBProceduresForClassFile(p_file, p_procedureName);
				}
			}
		}
		return isRegistered;
	}

	/**
	 * Registers OpenBase stored procedures found insode the specified jar
	 * file.
	 */
	private boolean registerOBProceduresForJarFile(File p_jarFile, String p_procedureName) throws Exception
	{
		boolean isClassLoaded = false;

		URL jarUrl = p_jarFile.toURL();
		// Each jar gets its own class loader so its classes can be loaded from it. The loader is
		// not closed here, as the procedures' classes still load through it after the scan.
		URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { jarUrl });
		ZipFile zipFile = new ZipFile(p_jarFile);
		ZipEntry entry;
		Enumeration entries = zipFile.entries();

		try
		{
			while (entries.hasMoreElements())
			{
				entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}

				String entryName = entry.getName();

				if ("class".equals(getExtensionNameForFile(entryName)))
				{
					// An entry path such as com/x/Foo.class becomes com.x.Foo.class, and the text
					// after the last dot is then cut, leaving com.x.Foo.
					entryName = entryName.replace('/', '.');
					String className = entryName.substring(0, entryName.lastIndexOf('.'));
					// As in the folder scan, the flag holds only the result of the latest class unless
					// a name filter ends the loop early.
					isClassLoaded = loadClass(className, p_procedureName, classLoader);

					if ((p_procedureName != null) && isClassLoaded)
					{
						break;
					}
				}
			}
		}
		finally
		{
			zipFile.close();
		}
		return isClassLoaded;
	}

	/**
	 * Registers OpenBase stored procedures found insode the specified class
	 * file.
	 */
	private boolean registerOBProceduresForClassFile(File p_classFile, String p_procedureName) throws Exception
	{
		String classFileName = p_classFile.getName();
		// Only the simple name is kept, so a loose class file is loaded by that name through the
		// default class loader, not from its own location. A class inside a package cannot be
		// found this way and throws ClassNotFoundException.
		String className = classFileName.substring(0, classFileName.lastIndexOf('.'));

		return loadClass(className, p_procedureName, null);
	}

	/**
	 * Every concrete, non-private, non-protected class is instantiated with its no-argument
	 * constructor, even if it is not a StoredProcedure. A class without a public one is skipped;
	 * one that cannot be loaded throws and ends the whole scan.
	 */
	private boolean loadClass(String p_className, String p_procedureName, ClassLoader p_classLoader) throws ClassNotFoundException
	{
		boolean isClassLoaded = false;

		if (getLogger().isDebugEnabled()) {
			getLogger().debug( new StringBuffer().append("Trying to instantiate: ").append(p_className).toString());
		}

		Class loadedClass = null;
		if (p_classLoader != null)
		{
			loadedClass = p_classLoader.loadClass(p_className);
		}
		else
		{
			loadedClass = Class.forName(p_className);
		}

		int classModifier = loadedClass.getModifiers();
		// Abstract classes and interfaces cannot be instantiated, so they are skipped before
		// newInstance is tried.
		if (!Modifier.isAbstract(classModifier))
		{
			if (!Modifier.isInterface(classModifier))
			{
				if (!Modifier.isPrivate(classModifier))
				{
					// Private and protected modifiers can only appear on nested classes; such
					// classes are skipped.
					if (!Modifier.isProtected(classModifier))
					{
						Object object = null;
						try
						{
							object = loadedClass.newInstance();
						}
						catch (InstantiationException | IllegalAccessException e)
						{
							getLogger().debug("Skipping instantiation because the class has no public no-argument constructor");
						}
						// Classes that are not StoredProcedure implementations are still
						// constructed, then silently dropped.
						if (object instanceof StoredProcedure)
						{
							isClassLoaded = addOpenBaseProcedure((StoredProcedure) object, p_procedureName);
						}
					}
					else if (getLogger().isDebugEnabled()) {
						getLogger().debug("Skipping instantiation because the class is protected");
					}
				}
				else if (getLogger().isDebugEnabled()) {
					getLogger().debug("Skipping instantiation because the class is private");
				}
			}
			else if (getLogger().isDebugEnabled()) {
				getLogger().debug("Skipping instantiation because the class is an interface");
			}
		}
		else if (getLogger().isDebugEnabled()) {
			getLogger().debug("Skipping instantiation because the class is abstract");
		}
		return isClassLoaded;
	}

	/**
	 * Adds the specified procedure if its name is the same procedure name (when specified).
	 * If the same stored procedure name has already been added, no new procedure is registered.
	 */
	protected boolean addOpenBaseProcedure(StoredProcedure p_storedProcedure, String p_procedureName)
	{
		boolean isAdded = false;
		String procedureName = p_storedProcedure.getProcedureName();
		// A null filter accepts every procedure. Otherwise only an exact, case-sensitive name
		// match is added.
		if ((p_procedureName == null) || (p_procedureName.equals(procedureName)))
		{
			StoredProcedure existingStoredProcedure = (StoredProcedure) getProcedureDict().get(procedureName);
			// The first registration of a name wins. The database's own folder is scanned before
			// the shared folder, so its procedures take precedence over ones with the same name.
			// Later duplicates are logged and not added.
			if (existingStoredProcedure == null)
			{
				getProcedureList().addElement(p_storedProcedure);
				// The list keeps discovery order for the description output, while the dictionary
				// gives lookup by name; both must always be updated together.
				getProcedureDict().put(procedureName, p_storedProcedure);

				isAdded = true;
				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer()
					.append("The stored procedure '")
					.append(procedureName)
					.append("' has been registered").toString());
				}
			}
			else if (getLogger().isErrorEnabled())
			{
				getLogger().error(new StringBuffer()
				.append("Can't register stored procedure '")
				.append(procedureName)
				.append("' (")
				.append(p_storedProcedure.getClass().getName())
				.append("). ")
				.append("A stored procedure with the same name has already been registered (")
				.append(existingStoredProcedure.getClass().getName())
				.append(").")
				.toString());
			}
		}

		return isAdded;
	}

	/**
	 * Gets the description of the registed stored procedures, and writes it to the output.
	 */
	protected void describeProcedures() throws Exception
	{
		// Each procedure writes exactly four lines, in order: name, number of input parameters,
		// usage, and type. The reader depends on this order. A null value writes no line at all,
		// which shifts every line after it.
		if (getProcedureList() != null)
		{
			int size = getProcedureList().size();
			for (int i = 0; i < size; i++)
			{
				StoredProcedure aStoredProcedure = (StoredProcedure) getProcedureList().elementAt(i);

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer()
					.append("Describing procedure '")
					.append(aStoredProcedure.getProcedureName())
					.append("'").toString());
				}

				output(aStoredProcedure.getProcedureName());

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer().append("\tNumber of IN parameters: ").append(aStoredProcedure.getNumberOfInparameters()).toString());
				}

				output(String.valueOf(aStoredProcedure.getNumberOfInparameters()));

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer().append("\tUsage: \"").append(aStoredProcedure.getUsageDescription()).append("\"").toString());
				}

				output(aStoredProcedure.getUsageDescription());

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer().append("\tType: ").append(aStoredProcedure.getProcedureType()).toString());
				}

				output(aStoredProcedure.getProcedureType());
			}
		}

		endOutput();
	}

	/**
	 * Gets the description of the parameters of the registered procedures and writes it to the output.
	 */
	protected void describeProceduresParameters() throws Exception
	{
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Describing stored procedure parameters....");
		}

		if (getProcedureList() != null)
		{
			int size = getProcedureList().size();

			// A parameter with no COLUMN_TYPE is counted and written as type 1.
			Integer defaultColumnType = new Integer(DatabaseMetaData.procedureColumnIn);
			Hashtable dictOfIndex = new Hashtable();
			for (int i = 0; i < size; i++)
			{
				StoredProcedure aStoredProcedure = (StoredProcedure) getProcedureList().elementAt(i);

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( new StringBuffer().append("Stored procedure: ").append(aStoredProcedure.getProcedureName()).toString());
				}

				// Clearing the index table
				dictOfIndex.clear();

				Vector paramDescriptionList = aStoredProcedure.getParamDescriptionList();
				int paramCount = paramDescriptionList.size();

				for (int j = 0; j < paramCount; j++)
				{
					// A null entry writes nothing and does not use up an index.
					Hashtable dict = (Hashtable) paramDescriptionList.elementAt(j);
					if (getLogger().isDebugEnabled()) {
						getLogger().debug( "**********************************");
					}
					if (dict != null)
					{
						// Stored procedure name
						output(aStoredProcedure.getProcedureName());

						// COLUMN_NAME
						output(dict.get(StoredProcedure.COLUMN_NAME));

						if (getLogger().isDebugEnabled()) {
							getLogger().debug( new StringBuffer().append("\tCOLUMN_NAME: ").append(dict.get(StoredProcedure.COLUMN_NAME)).toString());
						}

						// PARAM_INDEX
						Integer columnType = (Integer) dict.get(StoredProcedure.COLUMN_TYPE);
						if (columnType == null)
						{
							columnType = defaultColumnType;
						}

						Integer paramIndex = (Integer) dictOfIndex.get(columnType);
						if (paramIndex == null)
						{
							paramIndex = new Integer(1);
						}

						dictOfIndex.put(columnType, new Integer(paramIndex.intValue() + 1));

						output(paramIndex);

						if (getLogger().isDebugEnabled()) {
							getLogger().debug( new StringBuffer().append("\tPARAM_INDEX: ").append(paramIndex).toString());
						}

						// COLUMN TYPE
						columnType = (Integer) dict.get(StoredProcedure.COLUMN_TYPE);

						String value;
						if (columnType == null)
						{
							value = defaultColumnType.toString();
						}
						else
						{
							value = columnType.toString();
						}

						output(value);

						if (getLogger().isDebugEnabled()) {
							getLogger().debug( new StringBuffer().append("\tCOLUMN TYPE: ").append(value).toString());
						}

						// COLUMN DATABASE TYPE
						value = (String) dict.get(StoredProcedure.COLUMN_DATABASE_TYPE);

						if (value == null)
						{
							value = "char";
						}

						output(value);

						if (getLogger().isDebugEnabled()) {
							getLogger().debug( new StringBuffer().append("\tDATABASE TYPE: ").append(value).toString());
						}

						// Stored procedure parameter description
						value = (String) dict.get(StoredProcedure.COLUMN_DESCRIPTION);

						if (value == null)
						{
							value = "";
						}

						output(value);

						if (getLogger().isDebugEnabled()) {
							getLogger().debug( new StringBuffer().append("\tDESCRIPTION: ").append(value).toString());
						}
					}
				}
			}
		}

		endOutput();
	}

	/**
	 * Executes the  procedure described in the specified call arguments.
	 */
	protected void executeStoredProcedure() throws Exception
	{
		// The execute path writes nothing but the usage line when a required argument is missing.
		// The port, password and input file are optional.
		Vector procedureExecuteArguments = null;
		String procedureName = (String) getCallArguments().get(ARGUMENT_PROCEDURE);
		String databaseName = getDatabaseName();
		String databasePort = (String) getCallArguments().get(ARGUMENT_DATABASE_PORT);
		String hostName = (String) getCallArguments().get(ARGUMENT_HOST);
		String userName = (String) getCallArguments().get(ARGUMENT_USER);
		String password = (String) getCallArguments().get(ARGUMENT_PASSWORD);
		String inputFileName = (String) getCallArguments().get(ARGUMENT_INPUT);
		String databaseEncoding = (String) getCallArguments().get(ARGUMENT_DATABASE_ENCODING);

		StoredProcedure storedProcedure;
		Connection connection;
		Vector returnValues;

		if ((databaseName != null) && (hostName != null) && (userName != null) && (procedureName != null))
		{
			// Retrieving the requested stored procedure by name
			registerOBProcedures(procedureName);
			// Whether a procedure is required or not, the lookup below picks the first
			// registration found for this name.
			if (_procedureDict != null)
			{
				storedProcedure = (StoredProcedure) getProcedureDict().get(procedureName);

				if (storedProcedure == null)
				{
					String error = new StringBuffer().append("Java Stored procedure '").append(procedureName).append("' can not be found").toString();
					if (getLogger().isErrorEnabled()) {
						getLogger().error(error);
					}
					throw new Exception(error);
				}

				// Getting the arguments for this procedure
				procedureExecuteArguments = getInputsFromFile(inputFileName);

				// Verifying that this procedure has been received the expected input parameters
				if (procedureExecuteArguments.size() != storedProcedure.getNumberOfInparameters())
				{
					String error = new StringBuffer().append("Invalid number of parameters passed to stored procedure '").append(procedureName).append("'").toString();
					if (getLogger().isErrorEnabled()) {
						getLogger().error(error);
					}

					throw new Exception(error);
				}

				// Decoding the parameters
				decodeParameters(procedureExecuteArguments, databaseEncoding);

				// Connecting to the database if the procedure requires it
				connection = null;
				if (storedProcedure.requiresDatabaseConnection())
				{
					connection = getConnection(hostName, databaseName, databasePort, userName, password);
				}

				// Executing the stored procedure.
				// If the database connection was not needed, the connection is null
				try
				{
					returnValues = storedProcedure.executeProcedureWithParameters(procedureExecuteArguments, connection);
				}
				finally
				{
					// Closing the connection
					closeConnection(connection);
				}

				// Writing the procedure results to the output
				outputReturnValues(returnValues, storedProcedure);
			}

			endOutput();
		}
		else
		{
			// println ends the usage text with the end marker itself, so the reader sees a
			// complete reply.
			println("usage: -procedureName <procedure> -databaseName <dbname> -hostName <hostname> -databasePort <dbport> -userName <user> -password <password>");
		}
	}

	/**
	 *  Main method to run from the command line
	 */
	public static void main(String[] args)
	{
		new StoredProceduresManager(args);
	}

	/*
	 * Utility methods to retrieve arguments
	 */

	private String getOutputFileName()
	{
		return (String) getCallArguments().get(ARGUMENT_OUTPUT);
	}

	private String getDatabaseName()
	{
		return (String) _callArguments.get(ARGUMENT_DATABASE);
	}

	private String getProcedureJar()
	{
		return (String) _callArguments.get(ARGUMENT_JAR_PATH);
	}

	private String getOpenBasePath()
	{
		return (String) _callArguments.get(ARGUMENT_PATH);
	}

	private String getDatabaseEncodingName()
	{
		return (String) _callArguments.get(ARGUMENT_DATABASE_ENCODING);
	}

	/**
	 * Returns the File object for the procedures corresponding to the current version of OpenBase.
	 */
	protected File getProceduresPath()
	{
		// Unlike the database path, File adds the separator here, so -path is used with or without
		// a trailing one.
		return new File(getOpenBasePath(), "Procedures");
	}

	/**
	 * Returns the File object for the procedures corresponding to the current database being processed.
	 */
	protected File getDatabaseProceduresPath(String databaseName)
	{
		// The base path is joined as plain text with no separator added, so -path must end with a
		// separator. For example, "/ob/" and "db1" give /ob/Databases/db1.db/Procedures.
		return new File(new StringBuffer().append(getOpenBasePath()).
				append("Databases").
				append(File.separator).
				append(databaseName).
				append(".db").
				append(File.separator).
				append("Procedures").toString());
	}

	/**
	 * Returns true if a description of the registed procedures is expected.
	 */
	private boolean isDescriptionCommand()
	{
		return getCallArguments().get(ARGUMENT_DESCRIPTION) != null;
	}

	/**
	 * Returns true if a description of the parameters of the registered procedures is expected.
	 */
	private boolean isParameterDescriptionCommand()
	{
		return getCallArguments().get(ARGUMENT_PARAMETERS) != null;
	}

	/**
	 * Loads the key/value pairs passed on the command line into a Hash Table for easy access
	 * later on within a procedure call.
	 *
	 *   @param  p_arguments     The inputs passed in from the command line.
	 */

	private Hashtable processInputs(String[] p_arguments)
	{
		Hashtable dict = null;

		if (getLogger().isDebugEnabled()) {
			getLogger().debug( "Getting list of arguments from java command call...");
		}

		if (p_arguments != null)
		{
			int argsCount = p_arguments.length;

			if (argsCount > 0)
			{
				dict = new Hashtable();

				for (int i = 0; i < argsCount; i++)
				{
					// The index is advanced twice on each turn of the loop: once here and once by
					// the loop, so arguments are read as (key, value) pairs. A final key with no
					// value is ignored. An empty argument in key position throws
					// StringIndexOutOfBoundsException.
					String key = p_arguments[i++];

					if (key.charAt(0) != '-')
					{
						throw new IllegalArgumentException("Invalid arguments used. Must be key/value pairs (-key value)");
					}

					if (i < argsCount)
					{
						String value = p_arguments[i];

						// A repeated key keeps the last value.
						dict.put(key, value);
						if (getLogger().isDebugEnabled()) {
							// The password value is masked in the log
							getLogger().debug( new StringBuffer().append("\t").append(key).append(" ").append(ARGUMENT_PASSWORD.equals(key) ? "********" : value).toString());
						}
					}
				}
			}
		}

		return dict;
	}

	/**
	 * Writes the end marker and flushes the output stream.
	 */
	protected void endOutput() throws IOException
	{
		output(END_OF_OUTPUT);
		flushOutput();
	}

	/**
	 * Sends the specified object to the output stream.
	 */
	protected void output(Object p_object) throws IOException
	{
		if ((_outputStream != null) && (p_object != null))
		{
			output(p_object.toString());
		}
	}

	/**
	 * Sends the specified string to the output stream.
	 */
	protected void output(String p_stringValue) throws IOException
	{
		if ((_outputStream != null) && (p_stringValue != null))
		{
			// This uses the platform default charset. Only the result values go through the
			// database encoding, in outputEncode.
			output(p_stringValue.getBytes());
		}
	}

	/**
	 * Sends the specified byte array to the output stream.
	 */
	protected void output(byte[] p_byteArray) throws IOException
	{
		if ((_outputStream != null) && (p_byteArray != null))
		{
			_outputStream.write(p_byteArray);
			// Every written value is one line, so a value that contains a newline breaks the
			// line-based format for the reader. outputEncode escapes its values before writing
			// them.
			_outputStream.write('\n');
		}
	}

	/**
	 * Outputs the string as escaped bytes in the database encoding.
	 */
	protected void outputEncode(String p_stringValue) throws IOException
	{
		if (p_stringValue != null)
		{
			byte[] databaseEncodedByteArray = EncodeUtilities.getEscapedBytesFromString(p_stringValue, getDatabaseEncodingName());
			output(databaseEncodedByteArray);
		}
	}

	/**
	 * Flushes the output stream.
	 */
	protected void flushOutput() throws IOException
	{
		// This throws a NullPointerException when no -output was given, since the stream is then
		// null and every other write is skipped.
		_outputStream.flush();
	}

	/**
	 * Outputs a string followed by the end marker.
	 *
	 *  @param  p_string     The string to output.
	 */
	protected void println(String p_string) throws IOException
	{
		output(p_string);
		output(END_OF_OUTPUT);
	}

	/**
	 * Returns the name extension of the specified file. The extension is considered
	 * as to be the last substring starting at the last '.' caracter.
	 * If no '.' is found, the whole name is returned.
	 */
	public static String getExtensionNameForFile(File p_file)
	{
		return getExtensionNameForFile(p_file.getName());
	}

	/**
	 * Returns the name extension of the specified file. The extension is considered
	 * as to be the last substring starting at the last '.' caracter.
	 * If no '.' is found, the whole name is returned.
	 */
	public static String getExtensionNameForFile(String p_fileName)
	{
		int index = p_fileName.lastIndexOf(".");
		// When there is no dot, lastIndexOf returns -1, so substring(0) returns the whole name.
		return p_fileName.substring(index + 1);
	}

	/**
	 * Gets the connection.
	 */
	private Connection getConnection(String hostName, String databaseName, String databasePort, String userName, String password) throws Exception
	{
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(
					new StringBuffer().append("Trying to create JDBC connection for database ")
					.append(databaseName)
					.append(" on host ")
					.append(hostName)
					.append("...").toString());
		}

		// Force the loading of the OpenBase JDBC Drivers.
		Class.forName("com.solsavia.jdbc.ObDriver");

		// Create a Connection object
		String url = null;
		if (databasePort != null)
		{
			// When a port is given, it replaces the database name in the URL; the database name is
			// then not part of it.
			url = new StringBuffer().append("jdbc:openbase://").append(hostName).append("/").append(databasePort).toString();
		}
		else
		{
			url = new StringBuffer().append("jdbc:openbase://").append(hostName).append("/").append(databaseName).toString();
		}

		Connection connection = DriverManager.getConnection(url, userName, password);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug( "Connection successfully created.");
		}

		return connection;
	}

	/**
	 * Closes the connection if it is open.
	 */
	private void closeConnection(Connection p_connection) throws SQLException
	{
		if (p_connection != null)
		{
			if (!p_connection.isClosed())
			{
				p_connection.close();

				if (getLogger().isDebugEnabled()) {
					getLogger().debug( "Connection successfully closed.");
				}
			}
		}
	}

	/**
	 * Retrieves the newline separated input parameters from the specified file.
	 */
	protected Vector getInputsFromFile(String fileName) throws IOException
	{
		Vector result = new Vector();

		if (getLogger().isDebugEnabled()) {
			getLogger().debug( "Getting stored procedure execution arguments...");
		}

		if (fileName != null)
		{
			// Getting the arguments for this procedure from the input file
			File file = new File(fileName);
			if ((file.exists()) && (file.isFile()))
			{
				byte[] inputFileByteArray = getBytesFromFile(file);

				int startIndex = 0;
				int endIndex = 0;
				int length = 0;

				int inputLength = inputFileByteArray.length;
				for (int index = 0; index < inputLength; index++)
				{
					byte b = inputFileByteArray[index];

					// Each argument must end with a newline, and a trailing part with none is
					// dropped. A newline that is the last byte of the file is not treated as an
					// end, so the final argument is lost unless the file ends with an extra
					// newline. For example, "a\nb\n\n" gives a and b, while "a\nb\n" gives only a.
					// Empty lines give empty arguments.
					if (b == '\n')
					{
						if (index + 1 != inputLength)
						{
							endIndex = index;
							length = endIndex - startIndex;
							byte[] aByteArrayValue = new byte[length];
							System.arraycopy(inputFileByteArray, startIndex, aByteArrayValue, 0, length);
							startIndex = index + 1;

							if (getLogger().isDebugEnabled()) {
								getLogger().debug( new StringBuffer().append("\tArgument = ").append(new String(aByteArrayValue)).toString());
							}

							result.addElement(aByteArrayValue);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Load file contents into a byte array
	 *
	 */
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		long length = file.length();

		// The length comes from the file size, so files larger than Integer.MAX_VALUE bytes break
		// this cast.
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		try
		{
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
			{
				offset += numRead;
			}

			if (offset < bytes.length)
			{
				throw new IOException(new StringBuffer().append("Could not completely read file ").append(file.getName()).toString());
			}
		}
		finally
		{
			is.close();
		}

		return bytes;
	}

	/**
	 * Gets the file output with the specified name.
	 */
	private BufferedOutputStream getFileOutputStream(String fileName) throws IOException
	{
		BufferedOutputStream outputStream = null;

		if (fileName != null)
		{
			File file = new File(fileName);
			if (!file.exists())
			{
				// A missing output file is created. If the name points to a directory, no stream
				// is opened and every write is ignored.
				file.createNewFile();
			}

			if (file.isFile())
			{
				outputStream = new BufferedOutputStream(new FileOutputStream(file));
			}
		}
		return outputStream;
	}

	/**
	 * Gets a buffered input stream for the specified file, or null if the file does not exist.
	 */
	protected BufferedInputStream getFileInputStream(String fileName) throws IOException
	{
		BufferedInputStream inputStream = null;

		if (fileName != null)
		{
			File file = new File(fileName);

			if ((file.exists()) && (file.isFile()))
			{
				inputStream = new BufferedInputStream(new FileInputStream(file));
			}
		}

		return inputStream;
	}

	/**
	 * Outputs all the return values of a stored procedure.
	 *
	 *  @param  p_returnValues  the Stored Procedure's executed values
	 */
	private void outputReturnValues(Vector p_returnValues, StoredProcedure p_storedProcedure) throws Exception
	{
		if (getLogger().isDebugEnabled()) {
			getLogger().debug( "Outputting stored procedure return values...");
		}
		
		if (p_returnValues != null)
		{
			ResultSetVector resultSetVector = null;

			if (!(p_returnValues instanceof ResultSetVector))
			{
				// A plain Vector is wrapped so rows and columns can be counted the same way as for
				// a ResultSetVector.
				resultSetVector = new ResultSetVector(p_returnValues);
			}
			else
			{
				resultSetVector = (ResultSetVector) p_returnValues;
			}

			if (getLogger().isDebugEnabled()) {
				getLogger().debug( new StringBuffer().append("\t").append(VERSION).toString());
			}

			// The result layout is: the version marker, the column names joined with "|", the
			// column count, then each value on its own line with "." between rows but not after
			// the last row, and finally the end marker.
			output(VERSION);

			String[] returnColumnNames = p_storedProcedure.getReturnColumnNames();
			StringBuffer buffer = new StringBuffer();

			if (returnColumnNames != null)
			{
				int columnCount = returnColumnNames.length;
				for (int index = 0; index < columnCount; index++)
				{
					buffer.append(returnColumnNames[index]);
					if (index + 1 < columnCount)
					{
						buffer.append("|");
					}
				}
			}

			if (getLogger().isDebugEnabled()) {
				getLogger().debug( new StringBuffer().append("\t").append(buffer.toString()).toString());
			}

			// With no column names, an empty line is still written so the following lines stay in
			// place.
			output(buffer.toString());

			int columnCount = resultSetVector.getColumnCount();

			if (getLogger().isDebugEnabled()) {
				getLogger().debug( new StringBuffer().append("\t").append(columnCount).toString());
			}

			output(String.valueOf(columnCount));

			// outputting the rows, separated by "."
			int rowCount = resultSetVector.getRowCount();

			for (int index = 0; index < rowCount; index++)
			{
				Vector aRow = (Vector) resultSetVector.elementAt(index);
				int count = aRow.size();

				for (int columnIndex = 0; columnIndex < count; columnIndex++)
				{
					Object aReturnValue = aRow.elementAt(columnIndex);
					String aReturnString = (aReturnValue == null) ? null : aReturnValue.toString();

					if (getLogger().isDebugEnabled()) {
						getLogger().debug( new StringBuffer().append("\t").append(aReturnString).toString());
					}

					// Null values write no line at all, so the reader cannot tell where a row with
					// nulls ends apart from the "." separator.
					outputEncode(aReturnString);
				}
				if (index + 1 < rowCount)
				{
					if (getLogger().isDebugEnabled()) {
						getLogger().debug( "\t.");
					}
					output(".");
				}
			}
		}
	}

	private File getFile(File p_parentFile, String p_children)
	{
		File result = null;

		if (p_children == null)
		{
			// With no -jar argument, the whole folder is scanned; otherwise only that one file is.
			result = p_parentFile;
		}
		else
		{
			result = new File(p_parentFile, p_children);
		}

		return result;
	}

	private void decodeParameters(Vector p_procedureExecuteArguments, String p_databaseEncoding)
	{
		if (p_procedureExecuteArguments != null)
		{
			for (int index = 0; index < p_procedureExecuteArguments.size(); index++)
			{
				byte[] byteArray = (byte[]) p_procedureExecuteArguments.elementAt(index);
				String decodedString = EncodeUtilities.getStringFromEscapedBytes(byteArray, p_databaseEncoding);
				p_procedureExecuteArguments.set(index, decodedString);
			}
		}
	}

	public Log getLogger()
	{
		return _logger;
	}

	public void setLogger(Log p_logger)
	{
		_logger = p_logger;
	}

	public Hashtable getCallArguments()
	{
		return _callArguments;
	}

	public void setCallArguments(Hashtable p_callArguments)
	{
		_callArguments = p_callArguments;
	}

	public Hashtable getProcedureDict()
	{
		return _procedureDict;
	}

	public void setProcedureDict(Hashtable p_procedureDict)
	{
		_procedureDict = p_procedureDict;
	}

	public Vector getProcedureList()
	{
		return _procedureList;
	}

	public void setProcedureList(Vector p_procedureList)
	{
		_procedureList = p_procedureList;
	}
}
