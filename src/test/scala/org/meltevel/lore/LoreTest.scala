/*
 * Drives the command line end to end and checks both what it prints and the database state it
 * leaves behind. lore captures the program's output by swapping the standard streams around one
 * in-process execution, run adds the connection arguments, and script writes a single file and
 * runs it. sql and rows open a fresh JDBC connection per call, to set up data or read results.
 * emptyDatabase runs before every test, so no test sees another's rows or relations.
 */
package org.meltevel.lore

import org.junit.jupiter.api.{BeforeEach, Test}
import org.junit.jupiter.api.Assertions._
import picocli.CommandLine

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Path}
import java.sql.DriverManager
import scala.collection.mutable.ListBuffer

/**
 * Runs Lore as LoreApp does, on script files written here, against the PostgreSQL that .ci/postgres
 * starts on localhost:5432 (LORE_TEST_DATABASE, LORE_TEST_USER and LORE_TEST_PASSWORD point
 * elsewhere). Every test starts on an empty public schema and no lore schema.
 */
class LoreTest {
  /**
   * The same settings feed both the JDBC url and the -d, -U and -P arguments of run, so the
   * program and the checks see one database.
   */
  val database = sys.env.getOrElse("LORE_TEST_DATABASE", "lore_test")
  val user = sys.env.getOrElse("LORE_TEST_USER", "lore_tester")
  val password = sys.env.getOrElse("LORE_TEST_PASSWORD", "lore")
  // A query of the tests' own that runs on past 20 s fails.
  val url = s"jdbc:postgresql://localhost:5432/$database?user=$user&password=$password&options=-c%20statement_timeout=20s"
  /**
   * Script files are written here by file; writing a name again replaces its earlier contents.
   */
  val dir = Files.createTempDirectory("lore-test")

  /**
   * The exit code and everything printed to standard output and standard error during one
   * execution, often compared whole.
   */
  case class Run(exit: Int, out: String, err: String)

  // The connections of earlier runs, which stay open in this JVM, are ended first.
  @BeforeEach def emptyDatabase(): Unit =
    // All statements go in one execute call; only this connection's own backend is spared, so no
    // other session's locks block the drops. Recreating public leaves it empty.
    sql("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid();" +
      "DROP SCHEMA IF EXISTS lore CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public;")

  /**
   * Returns the written path as a string, ready to pass as a script argument.
   */
  def file(name: String, script: String): String =
    Files.writeString(dir.resolve(name), script).toString

  /**
   * Runs the command in this JVM; the streams are restored in finally even if execute throws, else
   * later output would land in a dead buffer.
   */
  def lore(args: String*): Run = {
    val (out, err) = (ByteArrayOutputStream(), ByteArrayOutputStream())
    val (sysOut, sysErr) = (System.out, System.err)
    // Autoflush is on, so the buffers hold the printed text by the time toString reads them.
    System.setOut(PrintStream(out, true)); System.setErr(PrintStream(err, true))
    // Scala's Console keeps its own output stream, so it is pointed at the swapped System.out too;
    // otherwise Scala println calls would escape the capture.
    val exit = try Console.withOut(System.out) {
      CommandLine(Lore()).execute(args: _*)
    } finally { System.setOut(sysOut); System.setErr(sysErr) }
    Run(exit, out.toString, err.toString)
  }

  /**
   * Connection arguments come first, so args may add options such as --clean ahead of the files.
   */
  def run(args: String*): Run = lore(Seq("-d", database, "-U", user, "-P", password) ++ args: _*)

  /**
   * Every call rewrites the same script.lore, so each call runs only its own text.
   */
  def script(lines: String): Run = run(file("script.lore", lines))

  /**
   * The connection is closed even when a statement fails; the exception then fails the test.
   */
  def sql(statements: String): Unit = {
    val c = DriverManager.getConnection(url)
    try c.createStatement().execute(statements) finally c.close()
  }

  // The rows as comma-joined lines, sorted.
  def rows(query: String): List[String] = {
    val c = DriverManager.getConnection(url)
    try {
      val res = c.createStatement().executeQuery(query)
      val out = ListBuffer[String]()
      // Columns are read by index from 1 to the column count; a SQL NULL ends up as the text null.
      while (res.next()) out += (1 to res.getMetaData.getColumnCount).map(res.getString).mkString(",")
      // Sorting is by text, so comparisons ignore the order the database returns, and "10" sorts
      // before "9".
      out.toList.sorted
    } finally c.close()
  }

  def tables(): List[String] =
    // Views are listed as well as base tables, since information_schema.tables holds both.
    rows("SELECT table_schema || '.' || table_name FROM information_schema.tables WHERE table_schema IN ('public', 'lore')")

  @Test def helpAndVersion(): Unit = {
    val help = lore("--help")
    assertEquals(0, help.exit)
    assertTrue(help.out.contains("--cleanAll") && help.out.contains("java -jar lore.jar -d ldb"))
    // The version text is compared exactly, so it must match what the program reports.
    assertEquals(Run(0, "0.3.8\n", ""), lore("-V"))
  }

  /**
   * Each failure must give exit 1 and the exact message, and the table must not appear, showing
   * nothing ran.
   */
  @Test def argumentAndFileErrorsExecuteNothing(): Unit = {
    val f = file("t.lore", "CREATE TABLE t (a int);")
    assertEquals(Run(1, "", "[ERROR] Missing CLI-argument value for database (-d). See --help for usage.\n"),
      lore("-U", user, "-P", password, f))
    assertEquals(Run(1, "", "[ERROR] Missing CLI-argument value for username (-U). See --help for usage.\n"),
      lore("-d", database, "-P", password, f))
    assertEquals(Run(1, "", "[ERROR] No input files provided. See --help for usage.\n"), run())
    assertEquals(Run(1, "", s"[ERROR] File not found: ${dir.resolve("no.lore")}.\n"), run(f, dir.resolve("no.lore").toString))
    val noDatabase = lore("-d", "lore_no_such_db", "-U", user, "-P", password, f)
    assertEquals(1, noDatabase.exit)
    // The driver's message must reach the user, not a NullPointerException.
    assertTrue(noDatabase.err.contains("database \"lore_no_such_db\" does not exist") && !noDatabase.err.contains("NullPointerException"))
    assertFalse(tables().contains("public.t"))
  }

  @Test def plainSqlScriptsRunInOrder(): Unit = {
    // The semicolons in the comment, the quoted string and the dollar-quoted function body must
    // not split statements; the output shows four results.
    val first = file("1.lore", """-- a comment; with a semicolon
      |CREATE TABLE t (a int, b text);
      |INSERT INTO t VALUES (1, 'x;y'), (2, $$it's$$);
      |CREATE FUNCTION twice(n int) RETURNS int AS $$ BEGIN RETURN n * 2; END; $$ LANGUAGE plpgsql;""".stripMargin)
    val second = file("2.lore", "SELECT a, b, twice(a) AS c FROM t ORDER BY a;")
    val res = run(first, second)
    assertEquals(0, res.exit)
    // Progress and query results go to standard error: one line per statement, the insert's row
    // count, then the query's header and rows joined by comma and space.
    assertEquals("CREATE done.\nINSERT done [2 rows].\nCREATE done.\na, b, c\n1, x;y, 2\n2, it's, 4\n", res.err)
  }

  @Test def aFailingStatementRollsBackTheRun(): Unit = {
    // The table created before the failing insert is gone, so the whole run is one transaction,
    // and the SELECT after the failure never runs.
    val res = script("CREATE TABLE t (a int); INSERT INTO nosuch VALUES (1); SELECT 1;")
    assertEquals(1, res.exit)
    assertTrue(res.err.startsWith("[ERROR] ERROR: relation \"nosuch\" does not exist"))
    assertFalse(tables().contains("public.t"))
  }

  // The password is typed at the console that `script` gives the program.
  @Test def passwordIsAskedForOnTheConsole(): Unit = {
    val f = file("t.lore", "CREATE TABLE asked (a int);")
    val command = s"java -cp '${System.getProperty("java.class.path")}' org.meltevel.lore.LoreApp -d $database -U $user $f"
    // The script utility runs the command under a pseudo-terminal; -q silences its notices, -e
    // returns the command's exit code, -c gives the command, and /dev/null discards the
    // typescript.
    val p = ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start()
    p.getOutputStream.write(s"$password\n".getBytes); p.getOutputStream.flush()
    // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
    val out = String(p.getInputStream.readAllBytes())
    assertEquals(0, p.waitFor())
    assertTrue(out.contains(s"Password for user $user on database $database: "))
    assertTrue(tables().contains("public.asked"))
    // A password given with -P may hold the characters that a URL gives meaning to.
    val c = DriverManager.getConnection(url)
    try {
      // The password is changed just for this check and restored in finally, so later tests still
      // connect.
      c.createStatement().execute(s"ALTER ROLE $user PASSWORD 'a&b#c=d%'")
      val withP = lore("-d", database, "-U", user, "-P", "a&b#c=d%", file("s.lore", "SELECT 1;"))
      assertEquals(0, withP.exit, withP.err)
    } finally { c.createStatement().execute(s"ALTER ROLE $user PASSWORD '$password'"); c.close() }
  }

  @Test def createRelationReadsAndTakesInserts(): Unit = {
    // The plain table already holds 5; FROM TABLE turns it into the relation's stored rows, and 6
    // is then added through the relation's insert rule.
    sql("CREATE TABLE old (x int); INSERT INTO old VALUES (5);")
    val res = script("""CREATE RELATION person (name text PRIMARY KEY, age int);
      |INSERT INTO person VALUES ('cy', 7);
      |CREATE RELATION pair (a int, b int, PRIMARY KEY (a, b));
      |CREATE RELATION old (x int) FROM TABLE;
      |INSERT INTO old VALUES (6);""".stripMargin)
    assertEquals(0, res.exit, res.err)
    assertEquals(List("cy,7"), rows("SELECT * FROM person"))
    assertEquals(List("5", "6"), rows("SELECT * FROM old"))
    // lore.relations gets one row per created relation, three here.
    assertEquals(List("old", "pair", "person"), rows("SELECT relname FROM lore.relations"))
  }

  @Test def relationAssertionsAddRows(): Unit = {
    // A relation name with values, as lore.make_script('x', 2), inserts into that relation, also
    // in the lore schema.
    assertEquals(0, script("CREATE RELATION lore.make_script (command text, priority int); lore.make_script('x', 2);").exit)
    assertEquals(List("x,2"), rows("SELECT * FROM lore.make_script"))
  }

  @Test def dropRelation(): Unit = {
    script("CREATE RELATION p (a int); p(1); CREATE RELATION q (a int); q(2);")
    // TO TABLE keeps p's row under the plain name p, q loses its table, and IF EXISTS lets the
    // missing relation pass.
    assertEquals(0, script("DROP RELATION p TO TABLE; DROP RELATION q; DROP RELATION IF EXISTS nosuch;").exit)
    assertEquals(List("1"), rows("SELECT * FROM p"))
    // Only p and four lore bookkeeping tables remain; both relations' views and q's stored table
    // are gone.
    assertEquals(List("lore.backward_implications", "lore.columns", "lore.forward_implications", "lore.relations", "public.p"), tables())
    assertEquals(Nil, rows("SELECT * FROM lore.relations"))
    val missing = script("DROP RELATION nosuch;")
    assertEquals(1, missing.exit)
    assertTrue(missing.err.startsWith("[ERROR] ERROR: view \"nosuch\" does not exist"))
  }

  @Test def forwardImplicationsInsertNowAndLaterAndChain(): Unit = {
    // Each implication first copies the rows already matching, 20 from nums and 30 from tnums,
    // then keeps inserting by triggers; huge is fed from big, so inserts chain two levels.
    val res = script("""CREATE RELATION nums (n int); CREATE TABLE tnums (n int);
      |CREATE RELATION big (n int); CREATE RELATION huge (n int);
      |nums(5); nums(20); INSERT INTO tnums VALUES (30);
      |CREATE FORWARD IMPLICATION big AS SELECT n FROM nums WHERE n > 10;
      |CREATE FORWARD IMPLICATION big AS SELECT t.n FROM tnums AS t WHERE t.n > 10;
      |CREATE FORWARD IMPLICATION huge AS SELECT n FROM big WHERE n > 40;""".stripMargin)
    assertEquals(0, res.exit, res.err)
    assertEquals(List("20", "30"), rows("SELECT * FROM big"))
    // 42 and 50 pass n > 10 into big and then n > 40 into huge; 1 is filtered out.
    script("nums(42); INSERT INTO tnums VALUES (1), (50);")
    assertEquals(List("20", "30", "42", "50"), rows("SELECT * FROM big"))
    assertEquals(List("42", "50"), rows("SELECT * FROM huge"))
    // Dropping big drops the triggers that insert into it.
    assertEquals(0, script("DROP RELATION big; nums(60);").exit)
    // 60 would have reached huge through big, so no trigger into big survived the drop.
    assertEquals(List("42", "50"), rows("SELECT * FROM huge"))
    // With two sources, the rows are inserted once, and dropping the target drops both triggers.
    assertEquals(0, script("""CREATE RELATION matched (n int); INSERT INTO tnums VALUES (60);
      |CREATE FORWARD IMPLICATION matched AS SELECT x.n FROM nums AS x JOIN tnums AS y ON x.n = y.n;""".stripMargin).exit)
    // 60 is already in nums, so inserting it into tnums completes one join match; the explicit
    // table is read because the view's UNION would hide a duplicate.
    assertEquals(List("60"), rows("SELECT * FROM matched_explicit"))
    // These inserts would fire the join triggers; the run succeeding shows none still targets the
    // dropped table.
    assertEquals(0, script("DROP RELATION matched; nums(1); INSERT INTO tnums VALUES (5);").exit)
  }

  /**
   * Two parent links and one stored ancestor row, zed above ann.
   */
  val family = """CREATE TABLE parent_of (parent text, child text);
    |INSERT INTO parent_of VALUES ('ann', 'bea'), ('bea', 'cid');
    |CREATE RELATION ancestor (anc text, des text);
    |ancestor('zed', 'ann');""".stripMargin

  @Test def backwardImplicationsUniteAndRecurse(): Unit = {
    val res = script(family + """
      |CREATE BACKWARD IMPLICATION ancestor AS SELECT parent, child FROM parent_of;
      |CREATE BACKWARD IMPLICATION ancestor AS SELECT a.anc, p.child FROM ancestor AS a JOIN parent_of AS p ON a.des = p.parent;
      |INSERT INTO parent_of VALUES ('cid', 'dan');""".stripMargin)
    assertEquals(0, res.exit, res.err)
    // The transitive closure of stored and derived rows: zed reaches all four through its stored
    // row, and cid,dan, inserted after the implications, appears without re-creating them.
    assertEquals(List("ann,bea", "ann,cid", "ann,dan", "bea,cid", "bea,dan", "cid,dan", "zed,ann", "zed,bea", "zed,cid", "zed,dan"),
      rows("SELECT * FROM ancestor"))
    // A cycle in the data ends the recursion too.
    sql("INSERT INTO parent_of VALUES ('dan', 'ann');")
    // The cycle ann, bea, cid, dan lets each of those four reach all four, itself included, which
    // is 16 rows, plus zed's 4, giving 20.
    assertEquals(List("20"), rows("SELECT count(*) FROM ancestor"))
  }

  @Test def rules(): Unit = {
    val res = script(family + """
      |ancestor(x, y) <- parent_of(x, y);
      |ancestor(x, z) <- ancestor(x, y), parent_of(y, z);
      |CREATE RELATION edge (a int, b int); CREATE RELATION loops (n int, w text);
      |edge(x, 3), edge(x, x) WHERE x > 1 -> loops(x, 'three');
      |edge(3, 3); edge(4, 4); edge(5, 3); edge(1, 3); edge(1, 1);
      |edge(5, 5);""".stripMargin)
    assertEquals(0, res.exit, res.err)
    // The rules give the same closure as the backward implications; with no dan row here, six
    // rows.
    assertEquals(List("ann,bea", "ann,cid", "bea,cid", "zed,ann", "zed,bea", "zed,cid"), rows("SELECT * FROM ancestor"))
    // One x needs both edge(x, 3) and edge(x, x) with x > 1: 3 has both, 5 gets its second fact
    // last and still fires, 4 lacks 4,3, and 1 fails x > 1.
    assertEquals(List("3,three", "5,three"), rows("SELECT * FROM loops"))
  }

  @Test def ruleQueryPrintsTheRows(): Unit = {
    val res = script(family + "\n?- ancestor(x, y), parent_of(y, 'bea');")
    assertEquals(0, res.exit, res.err)
    // Only zed above ann, the parent of bea, matches; the constant comes out as column var_0 after
    // y and x.
    assertTrue(res.err.endsWith("y, x, var_0\nann, zed, bea\n"), res.err)
  }

  @Test def importRunsEachFileOnce(): Unit = {
    val b = dir.resolve("b.lore").toUri
    val a = file("a.lore", s"CREATE TABLE imp (s text); IMPORT '$b'; INSERT INTO imp VALUES ('a');")
    file("b.lore", s"IMPORT '${Path.of(a).toUri}'; INSERT INTO imp VALUES ('b');")
    // a and b import each other, yet imp holds each value once, so an already imported file is
    // skipped.
    assertEquals(0, script(s"IMPORT '${Path.of(a).toUri}'; IMPORT '$b';").exit)
    assertEquals(List("a", "b"), rows("SELECT * FROM imp"))
  }

  @Test def cleanKeepsTheRowsInPlainTables(): Unit = {
    script("CREATE RELATION p (a int); p(1);")
    // p stays a plain table with its row, and only q, created after the clean, is registered.
    val res = run("--clean", file("after.lore", "CREATE RELATION q (a int);"))
    assertEquals(0, res.exit, res.err)
    assertEquals(List("1"), rows("SELECT * FROM public.p"))
    assertEquals(List("q"), rows("SELECT relname FROM lore.relations"))
    // Without a file only the clean runs; q from the previous run becomes a plain table beside p.
    assertEquals(0, run("--clean").exit)
    assertEquals(List("public.p", "public.q"), tables())
  }

  @Test def cleanAllDropsTheRows(): Unit = {
    script("CREATE RELATION p (a int); p(1);")
    // The relations' rows and the lore schema go too, leaving no table in either schema.
    assertEquals(0, run("--cleanAll").exit)
    assertEquals(Nil, tables())
  }

  @Test def debugPrintsTheSql(): Unit =
    // The translated SQL goes to standard output, p(1) becoming INSERT INTO p VALUES (1);.
    assertEquals("CREATE TABLE p (a int);\nINSERT INTO p VALUES (1);\n", run("--debug", file("d.lore", "CREATE TABLE p (a int); p(1);")).out)

  @Test def verbosePrintsWhatTheRunDoes(): Unit = {
    val res = run("-v", file("v.lore", "SELECT 1;"))
    // Each file read, each executed statement's class and the commit are reported on standard
    // output.
    assertEquals("Reading file " + dir.resolve("v.lore") + ".\nExecuting SQLStatement.\nCommitting.\n", res.out)
  }

  @Test def metarulesRunTheCommandsOnce(): Unit = {
    val setup = file("meta.lore", """CREATE RELATION lore.make_script (command text, priority int);
      |CREATE RELATION lore.executed_script (command text, priority int);
      |CREATE TABLE wanted (name text);
      |INSERT INTO wanted VALUES ('meta_a');
      |CREATE BACKWARD IMPLICATION lore.make_script AS SELECT 'CREATE TABLE ' || name || ' (x int);', 1 FROM wanted;""".stripMargin)
    // The backward implication derives one command per wanted row; the second run creates meta_b
    // without rerunning meta_a's command, which would fail, so two commands are recorded.
    assertEquals(0, run("--metarules", setup).exit)
    assertEquals(0, run("--metarules", file("more.lore", "INSERT INTO wanted VALUES ('meta_b');")).exit)
    assertTrue(tables().containsSlice(List("public.meta_a", "public.meta_b")))
    assertEquals(2, rows("SELECT * FROM lore.executed_script").length)
    // A round that fails after a committed one is rolled back and ends the run.
    val failing = run("--metarules", file("taken.lore", "CREATE TABLE taken (x int); lore.make_script('INSERT INTO wanted VALUES (''taken'');', 2);"))
    assertEquals(1, failing.exit)
    assertTrue(failing.err.endsWith("[ERROR] ERROR: relation \"taken\" already exists\n"), failing.err)
  }

  @Test def translateToSQLExecutesNothing(): Unit = {
    // The statements come back as a Java list, and none is executed although a database context is
    // given.
    val sqls = Lore.translateToSQL("CREATE TABLE t (a int); t(1);", DatabaseContext(url))
    assertEquals(java.util.List.of("CREATE TABLE t (a int);", "INSERT INTO t VALUES (1);"), sqls)
    assertFalse(tables().contains("public.t"))
  }
}
