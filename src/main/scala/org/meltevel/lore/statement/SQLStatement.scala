/*
 * Returns the given SQL unchanged as a one-element list, ignoring the context.
 */
package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import scala.util.{Try,Success}

class SQLStatement(sql: String) extends LoreStatement {
  override def toSQL(context: DatabaseContext): Try[List[String]] = Success(sql :: List())
}
