package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import org.meltevel.lore.statement.util.Names
import scala.util.Try

class BackwardImplicationStatement(name: String, query: String) extends LoreStatement {
  // Matches the relation name as a whole word, not as part of a qualified name
  val nameRegexp = ("(?!\\.)\\b("+name+")\\b(?!\\.)").r

  override def toSQL(context: DatabaseContext): Try[List[String]] = {
    for {
      dbQueries <- context.getBackwardImplications(name)
      columns <- context.getColumnNames(name)
    } yield {
      val columnNamesTuple = Names.getColumnNamesTuple(columns)
      val viewName = Names.getBackwardsViewName(name)
      // Prepending the new query and converting to a set means a query already stored for this
      // relation appears only once in the union.
      val queries = (query +: dbQueries).toSet
      // Queries that mention the relation's own name must read from the recursive subquery, so
      // they are expanded separately.
      val (recursive, others) = queries.partition(nameRegexp.findFirstIn(_).isDefined)
      val union = (others ++ recursive.map(q => handleRecursion(q))).mkString("\nUNION\n")
      (s"""CREATE OR REPLACE VIEW $viewName $columnNamesTuple AS
               |WITH RECURSIVE
               |${Names.BACKWARDS_SUBQUERY_NAME}$columnNamesTuple AS (
               |$union
               |)
               |SELECT * FROM ${Names.BACKWARDS_SUBQUERY_NAME};""".stripMargin ::
         context.makeInsertBackwardImplication(name, query) ::
         List())
    }
  }

  // Splits a self-referencing query into a part over the explicit table and a part over the recursive subquery
  private def handleRecursion(query: String): String = {
    // The explicit table holds the stored rows; the subquery supplies rows derived in earlier
    // recursion steps.
    val explicitSubQuery = nameRegexp.replaceAllIn(query, Names.getExplicitTableName(name))
    val backwardsSubQuery = nameRegexp.replaceAllIn(query, Names.BACKWARDS_SUBQUERY_NAME)
    explicitSubQuery + "\nUNION\n" + backwardsSubQuery
  }
}
