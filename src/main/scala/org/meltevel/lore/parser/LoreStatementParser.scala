/*
 * Turns Lore script text into statement objects by parsing it with the generated ANTLR parser and
 * visiting each top-level statement. Plain SQL is kept as original source text, relation and
 * implication definitions become typed statements, rules go to RuleParser, and imports are fetched
 * by URL and parsed recursively. The importsDone buffer is shared through that recursion, so each
 * URL is expanded at most once per top-level parse.
 */
package org.meltevel.lore.parser

import collection.JavaConverters._

import org.antlr.v4.runtime.{CommonTokenStream,CharStreams,ParserRuleContext}
import org.antlr.v4.runtime.misc.Interval

import org.meltevel.lore.antlr.{LoreParser,LoreLexer,LoreBaseVisitor}
import org.meltevel.lore.statement._
import org.meltevel.lore.statement.util.Column

class LoreStatementParser(importsDone: collection.mutable.Buffer[String]) extends LoreBaseVisitor[List[LoreStatement]] {
	override def visitStatement(ctx: LoreParser.StatementContext) =
		List(SQLStatement(LoreStatementParser.getOriginalText(ctx) + ";"))

	override def visitCreate_relation(ctx: LoreParser.Create_relationContext) = {
		val name      = ctx.name.getText()
		val fromTable = ctx.FROM() != null && ctx.TABLE() != null
		val columnsDef= LoreStatementParser.getOriginalText(ctx.define_columns())
		// Entries whose table_column_definition is null are not column definitions and are dropped
		// before building columns.
		val columns   = ctx.define_columns().table_column_def().asScala.toList.map(_.table_column_definition).filter(_ != null).map(makeColumn(_))
		List(CreateRelationStatement(name, fromTable, columnsDef, columns))
	}

	private def makeColumn(defn: LoreParser.Table_column_definitionContext): Column = {
		val name = defn.identifier.getText
		val ctype = LoreStatementParser.getOriginalText(defn.data_type())
		// A column is a primary key if any of its constraint bodies carries a PRIMARY token.
		val primaryKey = defn.constraint_common.asScala.toList.map(_.constr_body).exists(_.PRIMARY != null)
		Column(name, ctype, primaryKey)
	}

	override def visitDrop_relation(ctx: LoreParser.Drop_relationContext) = {
		val name     = ctx.name.getText()
		val toTable  = ctx.TO() != null && ctx.TABLE() != null
		val ifExists = ctx.IF() != null && ctx.EXISTS() != null
		List(DropRelationStatement(name, toTable, ifExists))
	}

	override def visitCreate_implication(ctx: LoreParser.Create_implicationContext) = {
		val name    = ctx.name.getText()
		val forward = ctx.FORWARD() != null
		val query   = LoreStatementParser.getOriginalText(ctx.v_query)
		if (forward) {
			// Offsets are made relative to the query's first character, so the ranges index into
			// the query string stored in the statement.
			val fromItemFinder = new FromItemFinder(ctx.v_query.start.getStartIndex)
			fromItemFinder.visit(ctx.v_query)
			List(ForwardImplicationStatement(name, query, fromItemFinder.getFromItems()))
		} else {
			List(BackwardImplicationStatement(name, query))
		}
	}

	override def visitRelation_assertion(ctx: LoreParser.Relation_assertionContext) = {
		val name   = ctx.name.getText()
		val values = LoreStatementParser.getOriginalText(ctx.values)
		List(RelationAssertionStatement(name, values))
	}

	override def visitForward_rule(ctx: LoreParser.Forward_ruleContext) =
		List(RuleParser.parseForwardRule(ctx))

	override def visitBackward_rule(ctx: LoreParser.Backward_ruleContext) =
		List(RuleParser.parseBackwardRule(ctx))

	override def visitRule_query(ctx: LoreParser.Rule_queryContext) =
		List(RuleParser.parseRuleQuery(ctx))

	private def expandImportStatement(url: String): List[LoreStatement] = {
		// Checking before marking and fetching stops self-imports and import cycles from recursing
		// forever; a repeated URL yields no statements.
		if (importsDone.contains(url))
			return Nil
		importsDone += url
		val fileSource = scala.io.Source.fromURL(url)
		val file       = try { fileSource.mkString } finally { fileSource.close }
		// The same buffer is passed to the nested parse, so imports inside the fetched file see
		// URLs already expanded.
		LoreStatementParser.parseString(file, importsDone)
	}

	override def visitImport_file_stmt(ctx: LoreParser.Import_file_stmtContext) = {
		val quotedURL = ctx.url.getText()
		// Drops the first and last characters, the quotes around the literal, e.g. "lib.lore"
		// becomes lib.lore.
		val url       = quotedURL.substring(1, quotedURL.length - 1)
		expandImportStatement(url)
	}
}

object LoreStatementParser {
	def makeParser(in: org.antlr.v4.runtime.CharStream): LoreParser = {
		val lexer = new LoreLexer(in);
		val commonTokenStream = new CommonTokenStream(lexer)
		new LoreParser(commonTokenStream)
	}

	def parseString(script: String): List[LoreStatement] =
		parseString(script, new collection.mutable.ListBuffer[String])

	def parseString(script: String, importsDone: collection.mutable.Buffer[String]): List[LoreStatement] = {
		val visitor = new LoreStatementParser(importsDone)
		val parser  = makeParser(CharStreams.fromString(script))

		// Results are flattened because one statement can yield many (an import) or none (a
		// repeated import).
		parser.lore_sql().lore_statement().asScala.flatMap(visitor.visitLore_statement).toList
	}

	// This way of fetching text is necessary in order to keep comments, newlines, etc.
	def getOriginalText(ctx: ParserRuleContext): String = {
		val startIndex = ctx.start.getStartIndex()
		val stopIndex  = ctx.stop.getStopIndex()
		// Both indices are inclusive, so the slice ends on the stop token's last character.
		val interval   = new Interval(startIndex, stopIndex)
		ctx.start.getInputStream.getText(interval)
	}
}
