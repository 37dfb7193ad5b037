package org.meltevel.lore.statement

import org.meltevel.lore.DatabaseContext
import org.meltevel.lore.statement.util.Names
import scala.util.Try

/**
 * Drops the relation's views, rule and the triggers of the implications into it, and its explicit
 * table, or keeps that table under the relation's name when dropTableIfRelationIsStored is set.
 * With suppressCascadeWarnings, parts already gone (a missing relation, or views that an earlier
 * CASCADE dropped) are no error.
 */
class DropRelationStatement(name: String, dropTableIfRelationIsStored: Boolean, suppressCascadeWarnings: Boolean) extends LoreStatement {
  override def toSQL(context: DatabaseContext): Try[List[String]] = {
    val exists = if (suppressCascadeWarnings) "IF EXISTS" else ""
    val explicitName = Names.getExplicitTableName(name)
    for (dropTriggers <- context.makeDropTriggers(name, exists)) yield {
      dropTriggers ++
      (s"DROP VIEW $exists $name CASCADE;" ::
       s"DROP VIEW $exists ${Names.getBackwardsViewName(name)} CASCADE;" ::
       (if (dropTableIfRelationIsStored) s"ALTER TABLE $exists $explicitName RENAME TO ${name.split('.').last};"
        else s"DROP TABLE $exists $explicitName CASCADE;") ::
       context.makeDeleteRelation(name) ::
       context.makeDeleteForwardImplications(name) ::
       context.makeDeleteBackwardImplications(name) ::
       List())
    }
  }
}
