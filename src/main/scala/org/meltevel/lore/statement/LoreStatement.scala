package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import scala.util.Try

/**
 * A statement of a Lore script, translated to the SQL statements that carry it out.
 */
trait LoreStatement {
  def toSQL(context: DatabaseContext): Try[List[String]]
}
