/*
 * Holds a column's name, type text and primary-key flag.
 */
package org.meltevel.lore.statement.util

class Column(val name: String, val ctype: String, val primaryKey: Boolean) { }
