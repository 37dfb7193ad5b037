/*
 * Lore: PostgreSQL statements, passed through as written, and the Lore forms (relations,
 * implications, relation assertions, rules, rule queries and imports). A SELECT is parsed as far as
 * its FROM list; expressions (vex) are kept as runs of tokens with balanced parentheses.
 */
grammar Lore;

options { caseInsensitive = true; }

lore_sql
	: ';'* (lore_statement (';'+ lore_statement)* ';'*)? EOF
	;

lore_statement
	: create_relation
	| drop_relation
	| create_implication
	| relation_assertion
	| backward_rule
	| forward_rule
	| rule_query
	| import_file_stmt
	| statement
	;

// Any other statement; a SELECT is parsed where it can be
statement
	: select_stmt
	| ~';'+
	;

create_relation
	: CREATE RELATION name=schema_qualified_name define_columns (FROM TABLE)?
	;

define_columns
	: '(' table_column_def (',' table_column_def)* ')'
	;

// A column, or a table constraint such as PRIMARY KEY (a, b)
table_column_def
	: table_column_definition
	| constraint_common
	;

table_column_definition
	: identifier data_type constraint_common*
	;

data_type
	: identifier+ paren?
	;

constraint_common
	: (CONSTRAINT identifier)? constr_body
	;

constr_body
	: PRIMARY KEY paren?
	| (paren | ~(PRIMARY | CONSTRAINT | ',' | '(' | ')' | ';'))+
	;

drop_relation
	: DROP RELATION (IF EXISTS)? name=schema_qualified_name (TO TABLE)?
	;

create_implication
	: CREATE (FORWARD | BACKWARD) IMPLICATION name=schema_qualified_name AS v_query=select_stmt
	;

relation_assertion
	: name=schema_qualified_name values=paren
	;

backward_rule
	: rule_head '<-' rule_body
	;

forward_rule
	: rule_body '->' rule_head
	;

rule_query
	: '?-' rule_body
	;

rule_head
	: name=schema_qualified_name '(' columns=vex_list ')'
	;

rule_body
	: rule_literal (',' rule_literal)* (WHERE vex)?
	;

rule_literal
	: name=schema_qualified_name '(' columns=rule_literal_values ')'
	;

rule_literal_values
	: rule_literal_value (',' rule_literal_value)*
	;

// A variable, or a constant
rule_literal_value
	: Identifier
	| vex
	;

import_file_stmt
	: IMPORT url=StringConstant
	;

select_stmt
	: select_primary ((UNION | INTERSECT | EXCEPT) ALL? select_primary)* (ORDER BY vex_list)? (LIMIT vex)? (OFFSET vex)?
	;

select_primary
	: SELECT vex (AS? identifier)? (',' vex (AS? identifier)?)* (FROM from_item (',' from_item)*)? (WHERE vex)? (GROUP BY vex_list)? (HAVING vex)?
	;

from_item
	: from_item (NATURAL | CROSS)? (INNER | (LEFT | RIGHT | FULL) OUTER?)? JOIN from_item (ON vex | USING paren)?
	| '(' from_item ')'
	| from_primary
	;

// A table or relation; else a subquery or a function call
from_primary
	: schema_qualified_name (AS? identifier paren?)?
	| (identifier '.')* identifier? paren (AS? identifier paren?)?
	;

schema_qualified_name
	: identifier ('.' identifier)*
	;

identifier
	: Identifier | QuotedIdentifier | RELATION | IMPLICATION | FORWARD | BACKWARD | IMPORT | IF | DROP | KEY
	;

vex_list
	: vex (',' vex)*
	;

vex
	: (paren | ~(';' | ',' | '(' | ')' | '->' | AS | FROM | WHERE | GROUP | HAVING | ORDER | LIMIT | OFFSET
	| UNION | INTERSECT | EXCEPT | JOIN | NATURAL | CROSS | INNER | LEFT | RIGHT | FULL))+
	;

paren
	: '(' (paren | ~('(' | ')' | ';'))* ')'
	;

ALL: 'all';
AS: 'as';
BACKWARD: 'backward';
BY: 'by';
CONSTRAINT: 'constraint';
CREATE: 'create';
CROSS: 'cross';
DROP: 'drop';
EXCEPT: 'except';
EXISTS: 'exists';
FORWARD: 'forward';
FROM: 'from';
FULL: 'full';
GROUP: 'group';
HAVING: 'having';
IF: 'if';
IMPLICATION: 'implication';
IMPORT: 'import';
INNER: 'inner';
INTERSECT: 'intersect';
JOIN: 'join';
KEY: 'key';
LEFT: 'left';
LIMIT: 'limit';
NATURAL: 'natural';
OFFSET: 'offset';
ON: 'on';
ORDER: 'order';
OUTER: 'outer';
PRIMARY: 'primary';
RELATION: 'relation';
RIGHT: 'right';
SELECT: 'select';
TABLE: 'table';
TO: 'to';
UNION: 'union';
USING: 'using';
WHERE: 'where';

Identifier: [a-z_\u0080-\uFFFF] [a-z_0-9$\u0080-\uFFFF]*;
QuotedIdentifier: '"' (~'"' | '""')* '"';
StringConstant: '\'' (~'\'' | '\'\'')* '\'' | 'e\'' ('\\' . | '\'\'' | ~['\\])* '\'';
DollarString: '$$' .*? '$$' | '$' [a-z_] [a-z_0-9]* '$' .*? '$' [a-z_] [a-z_0-9]* '$';
Number: [0-9]+ ('.' [0-9]+)?;

LineComment: '--' ~[\r\n]* -> channel(HIDDEN);
BlockComment: '/*' (BlockComment | .)*? '*/' -> channel(HIDDEN);
Whitespace: [ \t\r\n\f]+ -> skip;

Op: [+\-*/<>=~!@#%^&|`?]+;
// Any other character, so that every statement reaches the database as written
Other: .;
