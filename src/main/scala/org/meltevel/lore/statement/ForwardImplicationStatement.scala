/*
 * Turns a forward implication into PostgreSQL statements. For each source relation it builds a
 * plpgsql function that inserts the query's result into the target, with that relation replaced by
 * the new row. It then adds an AFTER INSERT trigger on the source's explicit table and the
 * context's record of the implication.
 */
package org.meltevel.lore.statement

import org.meltevel.lore.{Util, DatabaseContext}
import org.meltevel.lore.statement.util.Names
import scala.util.Try

/**
 * fromItems maps each source relation to the inclusive (start, stop) character spans where it
 * appears in the query.
 */
class ForwardImplicationStatement(name: String, query: String, fromItems: Map[String, List[(Int, Int)]]) extends LoreStatement {

  override def toSQL(context: DatabaseContext): Try[List[String]] = {
    val res = for (fromRel <- fromItems.keys.toList) yield {
      for {
        fromExplicitName <- context.getExplicitTableName(fromRel)
        columns <- context.getColumnNames(fromExplicitName)
      } yield {
        // The query hash keeps trigger names apart when several implications share a source and a
        // target.
        val queryHash = Math.abs(query.hashCode)
        val triggerName = Names.getInsertTriggerName(fromRel, name, queryHash)
        val triggerFuncName = Names.getInsertTriggerFuncName(fromRel, name, queryHash)
        val newRow = Names.makeNewRow(columns)
        val newRowUnion = makeNewRowUnion(fromRel, newRow)
        // In the interpolator, $$ emits a single $, so the body is delimited by $body$ dollar
        // quoting.
        s"""CREATE OR REPLACE FUNCTION $triggerFuncName
                 |RETURNS trigger AS $$body$$
                 |BEGIN
                 |  INSERT INTO $name
                 |  $newRowUnion;
                 |  RETURN NEW;
                 |END;
                 |$$body$$ LANGUAGE plpgsql;""".stripMargin ::
        s"DROP TRIGGER IF EXISTS $triggerName ON $fromExplicitName;" ::
        s"""CREATE TRIGGER $triggerName
                 |AFTER INSERT ON $fromExplicitName
                 |FOR EACH ROW
                 |EXECUTE PROCEDURE $triggerFuncName;""".stripMargin ::
        context.makeInsertForwardImplication(name, query, triggerFuncName) ::
        List()
      }
    }
    // The triggers fire only on future inserts, so one INSERT after them all fills in the rows the
    // query already yields.
    Util.aggregateFlatten(res).map(sqls => if (fromItems.isEmpty) sqls else sqls :+ s"INSERT INTO $name\n$query;")
  }

  // Replaces each occurrence of fromRel in the query with the new row and unions the results
  private def makeNewRowUnion(fromRel: String, newRow: String): String = {
    (for ((start, stop) <- fromItems(fromRel)) yield {
      (new StringBuilder(query)).replace(start, stop+1, newRow).toString
    }).mkString(" UNION ALL ")
  }
}
