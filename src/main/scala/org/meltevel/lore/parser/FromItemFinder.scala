/*
 * Collects table names from the FROM clauses of a parse tree, mapping each name's text to its
 * inclusive character ranges, offset by startIndex. Select clauses are entered only through their
 * from items.
 */
package org.meltevel.lore.parser

import org.meltevel.lore.antlr.{LoreParser,LoreBaseVisitor}

class FromItemFinder(startIndex: Int) extends LoreBaseVisitor[Unit] {
	private val fromItems = new collection.mutable.HashMap[String, List[(Int,Int)]]

	def getFromItems(): Map[String, List[(Int,Int)]] = fromItems.toMap

	override def visitSelect_primary(ctx: LoreParser.Select_primaryContext) = {
		ctx.from_item().forEach(visitFrom_item(_))
	}

	override def visitFrom_primary(ctx: LoreParser.From_primaryContext) = {
		if (ctx.schema_qualified_name() != null) {
			val start      = ctx.schema_qualified_name().start.getStartIndex - startIndex
			val end        = ctx.schema_qualified_name().stop.getStopIndex   - startIndex
			val identifier = ctx.schema_qualified_name().getText()
			// New ranges are prepended, so each list runs from the last occurrence found back to
			// the first.
			fromItems.put(identifier, (start, end)::fromItems.getOrElse(identifier, Nil))
		}

		// No need to visit children
	}
}
