/*
 * Builds one INSERT statement by joining the relation name and raw values text, without consulting
 * the database context.
 */
package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import scala.util.{Try,Success}

class RelationAssertionStatement(relation: String, values: String) extends LoreStatement {
  override def toSQL(context: DatabaseContext): Try[List[String]] =
    Success(("INSERT INTO " + relation + " VALUES " + values + ";") :: List())
}
