/*
 * Spark aggregator that collects (interval, prob) pairs from DataRow rows, then sums prob per
 * interval into an array ordered by interval.
 */
package org.zalnovo.pip.udf
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.Encoder

object Histogram extends Aggregator[DataRow, List[(Int, Double)], Array[Double]] {

  def zero: List[(Int, Double)] = Nil

  def reduce(buffer: List[(Int, Double)], dataPoint: DataRow) = {
    buffer :+ (dataPoint.interval, dataPoint.prob)
  }

  def merge(b1: List[(Int, Double)], b2: List[(Int, Double)]) = {
    // Partition order does not matter here, because finish regroups the pairs by interval.
    b1 ++ b2
  }

  // Sums the probabilities per interval and returns them ordered by interval
  def finish(reduction: List[(Int, Double)]) = {
    val probsByInterval = reduction.groupBy(_._1).map { case (interval, rows) => (interval, rows.map(_._2)) }

    val sums = probsByInterval.map { case (interval, probs) => (interval, probs.fold(0.0) { (acc, i) => acc + i }) }

    // For example, [(2,0.5),(1,0.25),(2,0.25)] gives [0.25,0.75]; slots follow the sorted
    // intervals, so intervals with no rows get no slot, and an empty buffer gives an empty array.
    sums.toList.sortBy(_._1).map(_._2).toArray
  }

  def bufferEncoder: Encoder[List[(Int, Double)]] =  ExpressionEncoder()
  def outputEncoder: Encoder[Array[Double]] =  ExpressionEncoder()
}
