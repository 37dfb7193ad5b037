package org.meltevel.lore.statement.util

/**
 * The names of the tables, views, triggers and functions that carry a relation and its
 * implications. Relation names may be schema-qualified; trigger and function names are built
 * from them as plain identifiers.
 */
object Names {
  val TABLE_SUFFIX = "_explicit"
  val BACKWARDS_SUBQUERY_NAME = "lore_backward_rows"

  def getSQLEscapedString(s: String): String = s.replace("'", "''")

  def getExplicitTableName(relation: String): String = relation + TABLE_SUFFIX

  def getBackwardsViewName(relation: String): String = relation + "_backward"

  def getColumnNamesTuple(columns: List[String]): String = columns.mkString("(", ", ", ")")

  def getInsertTriggerName(from: String, to: String, queryHash: Int): String =
    s"lore_${from}_${to}_$queryHash".replaceAll("\\W", "_")

  // Called with its parentheses, as CREATE FUNCTION, EXECUTE PROCEDURE and DROP FUNCTION take it.
  def getInsertTriggerFuncName(from: String, to: String, queryHash: Int): String =
    getInsertTriggerName(from, to, queryHash) + "_func()"

  // The inserted row as a from-item, valid with or without an alias after it; NEW holds every
  // column, so the columns need not be listed.
  def makeNewRow(columns: List[String]): String = "unnest(ARRAY[NEW])"
}
