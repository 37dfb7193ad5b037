/*
 * Runs the command-line tool whose options picocli fills into the fields before calling call. call
 * connects to PostgreSQL and can drop every relation first. It then reads each input file and
 * parses it into Lore statements, translating each statement to SQL and executing it in a single
 * transaction. All results are collected before deciding: any failure rolls back and yields exit
 * code 1, otherwise output lines go to standard error and the transaction commits. With
 * --metarules, commands fetched from the database are then run repeatedly until none remain.
 */
package org.meltevel.lore

import org.meltevel.lore.statement._
import org.meltevel.lore.parser._
import org.meltevel.lore.Util._

import java.io.FileNotFoundException
import java.io.IOException

import picocli.CommandLine
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

import java.util.concurrent.Callable

import scala.jdk.CollectionConverters._

import scala.io.Source
import scala.util.{Success, Failure, Try}

@CommandLine.Command(name = "lore", version = Array("0.3.8"),
  descriptionHeading = "%n@|bold DESCRIPTION:|@%n",
  parameterListHeading = "%n@|bold PARAMETERS:|@%n",
  optionListHeading = "%n@|bold OPTIONS:|@%n",
  footerHeading = "%n",
  description = Array("Lore is a small extension adding logical relations and implications to SQL. This program transltes .lore-files to (Postgre)SQL-scripts and executes them over a database. For more information, see the webpages at the bottom."),
  footer = Array("@|bold EXAMPLES:|@\n" +
    "\n" +
    "The following command executes the script ex.lore over the database ldb on localhost (default) with user ldb_user and password pwd123:\n" +
    "\n" +
    "  java -jar lore.jar -d ldb -U ldb_user -P pwd123 ex.lore\n" +
    "\n" +
    "The following command executes the scripts ex1.lore and ex2.lore over the database ldb on host ex-host01 with user ldb_user and password pwd123:\n" +
    "\n" +
    "  java -jar lore.jar -d ldb -h ex-host01 -U ldb_user -P pwd123 ex1.lore ex2.lore\n" +
    "\n" +
    "The following command removes all relations (including their data) from ldb (with the same database, user and password as above):\n" +
    "\n" +
    "  java -jar lore.jar -d ldb -U ldb_user -P pwd123 --cleanAll\n" +
    "\n" +
    "The following command removes all relations (but not the data) from ldb (with the same database, user and password as above):\n" +
    "\n" +
    "  java -jar lore.jar -d ldb -U ldb_user -P pwd123 --clean\n" +
    "\n" +
    "@|bold FURTHER INFORMATION:|@\n" +
    "\n" +
    "Webpage: https://lore.example/lore\n" +
    "Source: https://code.example/lore\n" +
    "Downloads: https://code.example/lore/-/releases\n" +
    "Issues: Please report any issues at\n" +
    "        https://code.example/lore/-/issues\n"
  ))
class Lore extends Callable[Int] {
	@Option(names = Array("-V", "--version"), versionHelp = true, description = Array("Display version info."))
	var versionInfoRequested: Boolean = false

	@Option(names = Array("--help"), usageHelp = true, description = Array("Display this help message."))
	var usageHelpRequested: Boolean = false

  @Option(names = Array("-v", "--verbose"), description = Array("Verbose output. Will display information about what the execution is doing."))
  var verbose: Boolean = false

  @Option(names = Array("-c", "--clean"), description = Array("Executes DROP RELATION TO TABLE-statements for each relation in database. Does not delete any data, only rules, triggers and views. Does not remove forward-inferred statements."))
  var clean: Boolean = false

  @Option(names = Array("--cleanAll"), description = Array("Executes DROP RELATION-statements for each relation in database. WARNING: This deletes all data in the underlying tables as well!"))
  var cleanAll: Boolean = false

  @Option(names = Array("--debug"), description = Array("Writes all executed SQL-statements to standard out."))
  var debug: Boolean = false

  @Option(names = Array("--metarules"), description = Array("Allows the use of meta-rules, and executes all commands present in lore.make_script after normal execution."))
  var metarules: Boolean = false

  @Parameters(description=Array("The input file path(s) to translate to SQL. Multiple files will be merged into one (in the specified order as listed) before translation."))
  val inputFiles: java.util.List[String] = new java.util.LinkedList[String]()

  @Option(names = Array("-d", "--database"), description = Array("Which database to connect to. "))
	var database: String = null

  @Option(names = Array("-h", "--host"), description = Array("The host containing the database to connect to. (default: ${DEFAULT-VALUE}))"))
  var host: String = "localhost"

  @Option(names = Array("-U", "--user"), description = Array("The username of the user to log in as."))
  var username: String = null

  @Option(names = Array("-P", "--password"), description = Array("The password of the user to log in as. (Will be prompted for if not provided and needed.)"))
  var password: String = null

  // Returns the process exit code: 0 on success, 1 on missing arguments, unreadable files or
  // failed statements.
  override def call(): Int = {
    if (!checkArgumentsSet()) 1
    else {
      val context = DatabaseContext(makeConnectionURL())
      if (context == null) return 1 // DatabaseContext has printed why it could not connect.
      // Autocommit is off so that the commit or rollback in handleResults decides a whole batch at
      // once; initDB runs before any cleaning or parsing.
      context.setAutoCommit(false)
      context.initDB()

      val toClean = clean || cleanAll
      val cleanRes = if (toClean) { context.setSavepoint(); this.clean(context) } else 0

      if (cleanRes > 0) cleanRes
      else if (inputFiles.isEmpty) { 
        if (toClean) 0
        else {
          Lore.error("No input files provided. See --help for usage."); 
          1
        }
      } else {
        if (toClean) context.initDB() // The clean dropped the lore schema.
        context.setSavepoint()
        // Every file is read in the given order before anything executes. The return inside the
        // lambda exits call itself, so a single unreadable file stops the run before any statement
        // is executed.
        val commands = inputFiles.asScala.toList.map{ f =>
          var src: scala.io.BufferedSource = null
          var content = ""

          try { 
            verboseOutput(s"Reading file $f.")
            src = Source.fromFile(f) 
            content = src.mkString
          } catch {
            case fnf: FileNotFoundException => Lore.error(s"File not found: $f."); return 1
            case ioe: IOException => Lore.error(s"IOException trying to read file $f: ${ioe.getMessage}."); return 1
            case th: Throwable => Lore.error(s"Error when reading file $f: ${th.getMessage}."); return 1
          } finally {
            if (src != null) {
              src.close
            }
          }

          content
        }

        // Statements from all files go through one executeCommands call, so a failure in any file
        // rolls back the statements of every file.
        val success = executeCommands(commands, context)

        // Meta-scripts run only after the main batch has succeeded and been committed.
        if (success != 0 || !metarules) success
        else {
          context.setSavepoint()
          executeMetaScript(context)
        }
      }
    }
  }

  // Parses each script and flattens all statements into one list. Every statement is attempted
  // even after an earlier one fails, because failures are kept as Try values and only judged in
  // handleResults.
  def executeCommands(commands: List[String], context: DatabaseContext): Int = {
    val results = commands.flatMap( script =>
      LoreStatementParser.parseString(script)
    ).map(translateAndExecute(_, context))

    handleResults(results, context)
  }

  // Translates with toSQL and prints each SQL string when --debug is set, then executes the
  // strings in order. aggregate merges the per-command results, so one failing command makes the
  // whole statement a Failure carrying every failure message.
  def translateAndExecute(lore: LoreStatement, context: DatabaseContext): Try[List[String]] = {
    verboseOutput(s"Executing ${lore.getClass.getSimpleName}.")
    lore.toSQL(context).flatMap( l =>
      aggregate(
        l.tapEach(debugOutput)
         .map(command => context.execute(command))
      )
    )
  }

  def debugOutput(stmt: String): Unit =
    if (debug) { println(stmt) }

  def verboseOutput(msg: String): Unit =
    if (verbose) { println(msg) }

  // Ends the transaction based on the results, for example three results with one Failure: its
  // message is printed, the work is rolled back and 1 is returned.
  def handleResults(results: List[Try[List[String]]], context: DatabaseContext): Int = {
    val (succ, fail) = results.partition( res => res.isSuccess )

    if (!fail.isEmpty) {
      printErrors(fail)
      verboseOutput("Rolling back.")
      context.rollback()
      1
    } else {
      printOutput(succ)
      verboseOutput("Committing.")
      context.commit()
      0
    }
  }

  def printErrors(failures: List[Try[List[String]]]): Unit = {
    failures.foreach{ 
      case Success(_) => ()
      case Failure(err) => Lore.error(err.getMessage)
    }
  }

  // Only successful results are passed in, so get does not throw here.
  def printOutput(succ: List[Try[List[String]]]): Unit = succ.map(_.get).foreach( 
    _.foreach(System.err.println)
  )

  // The get throws if the commands could not be fetched. After each successful batch a savepoint
  // is set and the list is fetched again, so executed commands may queue further ones. The
  // recursion stops at an empty list (returning 0) or a failed batch (returning 1).
  def executeMetaScript(context: DatabaseContext): Int = {
    val metaScriptCommands = context.getMetaScriptToExecute().get
    verboseOutput(s"Executing ${metaScriptCommands.length} meta-script commands.")
    if (!metaScriptCommands.isEmpty) {
      val success = executeCommands(metaScriptCommands, context)
      if (success != 0) success
      else { context.setSavepoint(); executeMetaScript(context) }
    } else 0
  }

  def clean(context: DatabaseContext): Int = {
    verboseOutput("Dropping every relation.")
    // Builds one DropRelationStatement per relation name; the table flag is the negation of
    // --cleanAll.
    val res: Try[List[Try[List[String]]]] = for {
      names <- context.getAllRelationNames()
    } yield names.map(
      name => new DropRelationStatement(name, 
                                        dropTableIfRelationIsStored = !cleanAll, // If --cleanAll, we want to remove data also.
                                        suppressCascadeWarnings = true)
    ).map(translateAndExecute(_, context))

    // A failure to fetch relation names yields 1 with no message printed. handleResults has
    // already committed or rolled back the drops, and the lore schema is dropped only after all of
    // them succeeded.
    res.map(handleResults(_, context)) match {
      case Success(success) => {
        success match {
          case 0 => { // Only drop schema if we successfully dropped all relations.
            context.setSavepoint()
            context.dropLoreSchema() match {
              case Success(_) => { context.commit(); 0 }
              case Failure(e) => {
                Lore.error(s"Failed dropping Lore-schema: ${e.getMessage}")
                context.rollback()
                1
              }
            }
          }
          case _ => 1
        }
      }
      case Failure(_) => 1
    }
  }

	/**
	 * Username and password are URL-encoded so characters such as & or = cannot break the query
	 * string; the port is fixed at 5432.
	 */
	def makeConnectionURL(): String = {
		val pwd = getPassword()
		val enc = (s: String) => java.net.URLEncoder.encode(s, "UTF-8")
		s"jdbc:postgresql://$host/$database?user=${enc(username)}&password=${enc(pwd)}&port=5432"
	}

  // Prompts on the console without echo when no -P was given.
  def getPassword(): String = { 
    if (password == null) {
      val console = System.console()
      val msg = s"Password for user $username on database $database: "
      val pwd = console.readPassword(msg)
      new String(pwd)
    } else {
      password
    }
  }

  // Database and username are required; only the first missing one is reported.
  def checkArgumentsSet(): Boolean = 
    if (database == null) { Lore.missingArgument("database (-d)"); false }
    else if (username == null) { Lore.missingArgument("username (-U)"); false }
    else true

}

object Lore {

  /**
   * Parses and translates without executing, concatenating every statement's SQL in order; get
   * throws with the joined messages if any translation failed.
   */
  def translateToSQL(lore: String, context: DatabaseContext): java.util.List[String] = {
    aggregateFlatten(LoreStatementParser.parseString(lore).map(_.toSQL(context))).get.asJava
  }

  def missingArgument(flag: String): Unit =
    error(s"Missing CLI-argument value for $flag. See --help for usage.")

  def error(msg: String): Unit =
    System.err.println(s"[ERROR] ${msg}")

}
