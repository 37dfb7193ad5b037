/*
 * Rewrites Datalog-style rules into SQL text. Body literals become relations aliased local_tbl0,
 * local_tbl1 and so on, joined by NATURAL JOIN, with their arguments as column aliases. Repeated
 * variables and constants are renamed and become WHERE equalities alongside any explicit
 * condition. Forward rules reparse the generated query to locate its FROM names.
 */
package org.meltevel.lore.parser

import collection.JavaConverters._

import org.antlr.v4.runtime.CharStreams

import org.meltevel.lore.antlr.LoreParser
import org.meltevel.lore.statement._

object RuleParser {
	def parseForwardRule(ctx: LoreParser.Forward_ruleContext): ForwardImplicationStatement = {
		val name          = ctx.rule_head.name.getText()
		val selectColumns = getColumnsFromHead(ctx.rule_head())
		val query         = makeQueryFromRuleBody(selectColumns, ctx.rule_body())
		val fromItems     = getFromItemsFromQuery(query)
		ForwardImplicationStatement(name, query, fromItems)
	}

	def parseBackwardRule(ctx: LoreParser.Backward_ruleContext): BackwardImplicationStatement = {
		val name          = ctx.rule_head.name.getText()
		val selectColumns = getColumnsFromHead(ctx.rule_head())
		val query         = makeQueryFromRuleBody(selectColumns, ctx.rule_body())
		BackwardImplicationStatement(name, query)
	}

	def parseRuleQuery(ctx: LoreParser.Rule_queryContext): SQLStatement = {
		// A rule query has no head, so every column is selected.
		val query = makeQueryFromRuleBody("*", ctx.rule_body())
		SQLStatement(query)
	}

	private def getColumnsFromHead(ctx: LoreParser.Rule_headContext): String =
		LoreStatementParser.getOriginalText(ctx.columns)

	private def getFromItemsFromQuery(query: String): Map[String,List[(Int,Int)]] = {
		val qParser     = LoreStatementParser.makeParser(CharStreams.fromString(query))
		val document    = qParser.lore_sql()
		// Offset 0 because the parsed text is the query itself, so ranges index straight into it.
		val fromItemFinder = new FromItemFinder(0)
		fromItemFinder.visit(document)
		fromItemFinder.getFromItems()
	}

	private def makeQueryFromRuleBody(selectColumns: String, ctx: LoreParser.Rule_bodyContext): String = {
		var query  = "SELECT " + selectColumns + "\n" +
					 "FROM "
		val fromItems = getRelationNamesFromBody(ctx)
		val (literalColumns, equations) = makeColumnNames(ctx.rule_literal().asScala.toList)
		// For p(x, y), q(y, 3) this yields p AS local_tbl0(x, y) NATURAL JOIN q AS local_tbl1(y,
		// var_0), joined on the shared y.
		query += fromItems.zip(literalColumns).zipWithIndex.map({case ((fromItem,columns),index) => fromItem + " AS local_tbl" + index + columns}).mkString(" NATURAL JOIN ")
		if (ctx.vex() != null || !equations.isEmpty) {
			// The rule's own condition comes first, then the generated equalities, all joined with
			// AND.
			val conditions = if (ctx.vex() != null) { LoreStatementParser.getOriginalText(ctx.vex()) :: equations } else { equations }
			query += "\n" +
			         "WHERE " + conditions.mkString(" AND ")
		}
		query
	}

	private def getRelationNamesFromBody(ctx: LoreParser.Rule_bodyContext) =
		ctx.rule_literal().asScala.toList.map(_.name.getText())

	private def makeColumnNames(literals: List[LoreParser.Rule_literalContext]): (List[String],List[String]) = {
		val literalColumns = new collection.mutable.ListBuffer[String]
		val equations      = new collection.mutable.ListBuffer[String]
		var n              = 0

		for (literal <- literals) {
			// Reset for each literal: a variable shared across literals keeps its name and is
			// matched by the natural join.
			val varNames = new collection.mutable.HashSet[String]
			var colsStr  = ""
			var sep      = ""
			for (colCtx <- literal.columns.rule_literal_value().asScala.toList) {
				if (colCtx.Identifier != null) {
					val col = colCtx.Identifier.getText()
					if (varNames.contains(col)) {
						// For p(x, x) the second x becomes x_0 with x = x_0; n also numbers
						// constants, so every generated name is unique.
						val newVar = col + "_" + n
						equations += col + " = " + newVar
						colsStr   += sep + newVar
						n += 1
					} else {
						colsStr += sep + col
						varNames.add(col)
					}
				} else {
					val newVar = "var_" + n
					equations += newVar + " = " + LoreStatementParser.getOriginalText(colCtx)
					colsStr   += sep + newVar
					n += 1
				}
				sep = ", "
			}
			literalColumns += "(" + colsStr + ")"
		}
		(literalColumns.toList, equations.toList)
	}
}
