/*
 * Merges lists of Try values into one Try that succeeds only when every element succeeded, and
 * otherwise fails with all failure messages joined. The flatten variants also concatenate inner
 * lists, and the flat variants first unwrap an outer Try.
 */
package org.meltevel.lore

import scala.util.{Try, Success, Failure}

object Util {

  /**
   * For example, Success(1), Failure(a), Failure(b) becomes one Failure whose message is a and b
   * separated by a blank line; an empty list gives Success(Nil).
   */
  def aggregate[A](results: List[Try[A]]): Try[List[A]] = 
    results.partition( t => t.isSuccess ) match {
      case (s, f) if !f.isEmpty =>
        Failure[List[A]](new Throwable(f.map{ case Failure(e) => e.getMessage }.mkString("\n\n")))
      case (s, _) => Success(s.map(_.get))
    }

  def aggregateFlatten[A](results: List[Try[List[A]]]): Try[List[A]] = 
    // For example, Success(List(1,2)) and Success(List(3)) become Success(List(1,2,3)).
    aggregate(results).map( l => l.foldLeft(List[A]())( (l1, l2) => l1 ++ l2 ))

  def flatAggregateFlatten[A](results: Try[List[Try[List[A]]]]): Try[List[A]] = 
    results.flatMap(aggregateFlatten)

  def flatAggregate[A](results: Try[List[Try[A]]]): Try[List[A]] = 
    results.flatMap(aggregate)

}
