package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import org.meltevel.lore.statement.util.{Column, Names}
import scala.util.{Try,Success}

/**
 * The rows are stored in the explicit table and derived rows come from the backward view, which
 * starts empty with the explicit table's columns. The relation itself is a view of both, and a
 * rule sends its INSERTs to the explicit table.
 */
class CreateRelationStatement(name: String, fromTable: Boolean, columnsDef: String, columns: List[Column]) extends LoreStatement {
  override def toSQL(context: DatabaseContext): Try[List[String]] = {
    val explicitName = Names.getExplicitTableName(name)
    val backwardName = Names.getBackwardsViewName(name)
    // A table is renamed without its schema, which it keeps.
    val storeTable = if (fromTable) s"ALTER TABLE $name RENAME TO ${name.split('.').last}${Names.TABLE_SUFFIX};"
                     else s"CREATE TABLE $explicitName $columnsDef;"
    Success(storeTable ::
      s"CREATE VIEW $backwardName AS SELECT * FROM $explicitName WHERE false;" ::
      s"CREATE VIEW $name AS SELECT * FROM $explicitName UNION SELECT * FROM $backwardName;" ::
      s"CREATE RULE lore_insert AS ON INSERT TO $name DO INSTEAD INSERT INTO $explicitName VALUES (NEW.*);" ::
      context.makeInsertRelation(name) ::
      List())
  }
}
