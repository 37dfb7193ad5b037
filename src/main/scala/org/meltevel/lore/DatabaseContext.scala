/*
 * Wraps one JDBC connection to a PostgreSQL database and keeps a "lore" metadata schema in it,
 * which initDB creates along with tables for relations and forward and backward implications, a
 * helper function and a column view. Most make* methods only build SQL text with values escaped
 * through Names, and the caller runs that text with execute. Query methods bind parameters through
 * queryToStringList and wrap each outcome in Try. The savepoint field links setSavepoint to
 * rollback, so setSavepoint has to run first. The companion object loads the driver and opens the
 * connection.
 */
package org.meltevel.lore

import scala.util.{Try,Using}
import java.sql.{DriverManager,Connection}
import scala.collection.mutable.{ListBuffer}

import org.meltevel.lore.statement.util.Names
import Names.{TABLE_SUFFIX}

class DatabaseContext(connection: Connection) {

  /**
   * Stays null until setSavepoint runs, and each call replaces the previous savepoint.
   */
  private var savepoint: java.sql.Savepoint = null

  def initDB(): Unit = {
    // The DDL uses IF NOT EXISTS and OR REPLACE, so initDB can run again on a database that
    // already has the lore schema.
    val stmt = connection.createStatement()
    val commands = List(
      "CREATE SCHEMA IF NOT EXISTS lore;",
      "CREATE TABLE IF NOT EXISTS lore.relations(relname text UNIQUE);",
      "CREATE TABLE IF NOT EXISTS lore.forward_implications(relname text, query text, triggerFunc text, UNIQUE (relname, query, triggerFunc));",
      "CREATE TABLE IF NOT EXISTS lore.backward_implications(relname text, query text, UNIQUE (relname, query));",
      """
        CREATE OR REPLACE FUNCTION is_relation_part(objname text)
        RETURNS boolean AS $$
        SELECT objname IN (SELECT relname || '_explicit' FROM lore.relations)
        OR objname IN (SELECT relname || '_backward' FROM lore.relations);
        $$ language sql;
      """,
      """
        CREATE OR REPLACE VIEW lore.columns AS
        WITH name_col AS (
        SELECT
          table_schema || '.' || table_name AS relname,
          column_name::text AS colname,
          ordinal_position::int
        FROM information_schema.columns
        UNION ALL
        SELECT
          cols.table_name AS relname,        -- Drop 'public.'
          cols.column_name::text AS colname,
          ordinal_position::int
        FROM information_schema.columns AS cols
        WHERE table_schema = 'public'
        )
        SELECT relname, colname, ordinal_position
        FROM name_col
        WHERE NOT is_relation_part(relname);
      """,
    )

    // The list order matters: the schema must exist before its tables, and is_relation_part must
    // exist before the view that calls it.
    commands.foreach(stmt.execute)
    stmt.close()
    // JDBC commit throws when auto-commit is on, so it is only called in manual mode.
    if (!connection.getAutoCommit) {
      connection.commit()
    }
  }

  def setSavepoint(): Unit = {
    savepoint = connection.setSavepoint()
  }

  def rollback(): Unit = {
    connection.rollback(savepoint)
  }

  def setAutoCommit(auto: Boolean): Unit = {
    connection.setAutoCommit(auto)
  }

  def commit(): Unit = {
    if (!connection.getAutoCommit) {
      connection.commit()
    }
  }

  def dropLoreSchema(): Try[String] = execute("DROP SCHEMA lore CASCADE;")

  def makeInsertRelation(relation: String): String =
    // relname is UNIQUE, so inserting a name that is already present adds no row.
    raw"INSERT INTO lore.relations VALUES ('${Names.getSQLEscapedString(relation)}') ON CONFLICT DO NOTHING;"

  def makeDeleteRelation(relation: String): String =
    // ILIKE makes the match case-insensitive, as in the other relname lookups here.
    raw"DELETE FROM lore.relations WHERE relname ILIKE '${Names.getSQLEscapedString(relation)}';"

  def makeDeleteForwardImplications(relation: String): String =
    raw"DELETE FROM lore.forward_implications WHERE relname ILIKE '${Names.getSQLEscapedString(relation)}';"

  def makeDeleteBackwardImplications(relation: String): String =
    raw"DELETE FROM lore.backward_implications WHERE relname ILIKE '${Names.getSQLEscapedString(relation)}';"

  /**
   * exists is pasted in verbatim, so "IF EXISTS" with a stored function f gives "DROP FUNCTION IF
   * EXISTS f CASCADE;".
   */
  def makeDropTriggers(relation: String, exists: String): Try[List[String]] = {
    val query = "SELECT triggerFunc FROM lore.forward_implications WHERE relname ILIKE ?;"
    val triggerFuncs = queryToStringList(query, List(relation))
    triggerFuncs.map(_.map(triggerFn => raw"DROP FUNCTION $exists $triggerFn CASCADE;"))
  }

  def makeInsertForwardImplication(name: String, query: String, triggerFunc: String): String = 
     s"""INSERT INTO lore.forward_implications
       |VALUES ('${Names.getSQLEscapedString(name)}', '${Names.getSQLEscapedString(query)}', '${Names.getSQLEscapedString(triggerFunc)}')
       |ON CONFLICT DO NOTHING;""".stripMargin

  def makeInsertBackwardImplication(name: String, query: String): String = 
     s"""INSERT INTO lore.backward_implications
       |VALUES ('${Names.getSQLEscapedString(name)}', '${Names.getSQLEscapedString(query)}')
       |ON CONFLICT DO NOTHING;""".stripMargin

  /**
   * Unlike the other lookups, this uses = and is therefore case-sensitive.
   */
  def getBackwardImplications(relation: String): Try[List[String]] = queryToStringList(
    """
      SELECT query
      FROM lore.backward_implications
      WHERE relname = ?;""",
      List(relation)
  )

  /**
   * Yields true when at least one row matches, and Using closes the statement even when the query
   * fails.
   */
  def exists(relation: String): Try[Boolean] = {
    val query = "SELECT 1 FROM lore.relations WHERE relname ILIKE ?;"
    Using(connection.prepareStatement(query)) { (stmt) => 
      stmt.setString(1, relation)
      val res = stmt.executeQuery()
      res.next()
    }
  }

  /**
   * If the name is not a registered relation, it is passed back unchanged.
   */
  def getExplicitTableName(relation: String): Try[String] = {
    exists(relation).map(isRelation =>
      if (isRelation) Names.getExplicitTableName(relation) else relation
    )
  }

  /**
   * The view lists each column under its schema-qualified name and, for public tables, also under
   * the bare name, so either form matches here.
   */
  def getColumnNames(relation: String): Try[List[String]] = queryToStringList(
    """
      SELECT colname
      FROM lore.columns
      WHERE relname ILIKE ?
      ORDER BY ordinal_position;""",
    List(relation)
  )

  def getAllRelationNames(): Try[List[String]] = queryToStringList("SELECT relname FROM lore.relations;")

  /**
   * Copies each make_script command that is not in executed_script into the suffixed table and
   * returns the inserted commands in ascending priority.
   */
  def getMetaScriptToExecute(): Try[List[String]] = queryToStringList(s"""
      WITH
        to_execute(command, priority) AS (
          INSERT INTO lore.executed_script$TABLE_SUFFIX
          SELECT command, priority
          FROM lore.make_script
          WHERE command NOT IN (SELECT command FROM lore.executed_script)
          RETURNING command, priority
        )
      SELECT command FROM to_execute ORDER BY priority;""")

  private def queryToStringList(query: String): Try[List[String]] = queryToStringList(query, List())

  /**
   * Parameters are bound in list order to the 1-based JDBC indexes. Only the first column of each
   * row is collected.
   */
  private def queryToStringList(query: String, params: List[String]): Try[List[String]] =
    Using(connection.prepareStatement(query)) { (stmt) =>
      params.zipWithIndex.foreach { case (p, i) =>
        stmt.setString(i+1, p)
      }
      val vals: ListBuffer[String] = ListBuffer()
      val qRes = stmt.executeQuery()
      while (qRes.next()) {
        vals += qRes.getString(1)
      }
      vals.toList
    }

  /**
   * Builds a text report. A result set becomes a header line of column names followed by one
   * comma-joined line per row. An update count of 3 for "DELETE ..." gives "DELETE done [3
   * rows].", 1 gives "[1 row].", and 0 gives "DELETE done.".
   */
  def execute(command: String): Try[String] = Using(connection.createStatement()) { (stmt) => 
    val result = stmt.execute(command)
    val count = stmt.getUpdateCount()
    if (result) {
      val res = stmt.getResultSet()
      val meta = res.getMetaData
      val colCount = meta.getColumnCount
      val out: ListBuffer[String] = ListBuffer()
      val cols: Seq[String] = (1 to colCount) map meta.getColumnName
      out += cols.mkString(", ")
      while (res.next()) {
        val row: Seq[String] = (1 to colCount) map res.getString
        out += row.mkString(", ")
      }
      out.mkString("\n")
    } else {
      if (count != -1) {
        // Trimming first keeps leading whitespace from producing an empty first word.
        val word = command.trim().split(" ", 2)(0)
        val suffix = if (count > 0) s" [$count row${if (count > 1) "s]." else "]."}" else "."
        s"$word done$suffix"
        // Statement was e.g. CREATE, DROP etc.
      } else {
        "No results returned from command."
      }
    }
  }

}

object DatabaseContext {
  /**
   * On SQLException this prints the stack trace and returns null. Exceptions of other types, such
   * as a missing driver class, propagate.
   */
  def apply(connectionURL: String): DatabaseContext = {
    try {
      Class.forName("org.postgresql.Driver");
      val connection: Connection = DriverManager.getConnection(connectionURL);
      return new DatabaseContext(connection)
    } catch {
      case e:java.sql.SQLException => e.printStackTrace()
    }
    null
  }
}
