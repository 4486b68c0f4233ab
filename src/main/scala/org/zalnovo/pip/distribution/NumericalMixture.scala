/*
 * Models a weighted mixture of numerical distributions, where each child pairs a family, its
 * parameters and a weight. Sampling picks one child by weight and delegates to it, while describe,
 * min, max and the CDF combine the answers of all children. Serialization writes the child count,
 * then each child's weight, family label and parameters, and deserialization reads them back in
 * that same order. A Spark aggregator collects distributions into a list and turns them into an
 * equal-weight mixture.
 */
package org.zalnovo.pip.distribution

import java.io.{ ObjectOutputStream, ObjectInputStream }
import scala.util.Random
import org.apache.spark.sql.Encoder
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.functions.udaf
import org.apache.spark.sql.expressions.Aggregator

import org.zalnovo.pip.udt.UnivariateDistribution

object NumericalMixture
  extends NumericalDistributionFamily
{

  case class Child(
    family: NumericalDistributionFamily,
    params: Any,
    p:Double
  )
  type Params = Seq[Child]

  def sample(params: Any, random: Random): Any =
  {
    var children = params.asInstanceOf[Params]
    // With weights 0.2, 0.5 and 0.3 and a draw of 0.6, the first test leaves 0.4, which is at most
    // 0.5, so the second child samples.
    var p = random.nextDouble()
    // Walk the children until the drawn probability mass lands in one (the last child takes the remainder)
    while(children.size > 1 && p > children.head.p) {
      p -= children.head.p
      children = children.tail
    }
    return children.head.family.sample(children.head.params, random)
  }

  def describe(params: Any): String =
  {
    "Mixture of " + 
      params.asInstanceOf[Params].map { child =>
        child.family.describe(child.params) + "->" + child.p
      }.mkString("; ")
  }

  def serialize(out: ObjectOutputStream, params: Any): Unit =
  {
    val children = params.asInstanceOf[Params]
    // The count comes first so deserialize knows how many children to read.
    out.writeInt(children.size)
    for(child <- children){
      out.writeDouble(child.p)
      // The label lets deserialize find the family through DistributionFamily before reading that
      // family's own parameters.
      out.writeUTF(child.family.label)
      child.family.serialize(out, child.params)
    }
  }

  def deserialize(in: ObjectInputStream): Any =
  {
    val len = in.readInt()
    (0 until len).map { x =>
      val p = in.readDouble()
      val family = DistributionFamily(in.readUTF()).asInstanceOf[NumericalDistributionFamily]
      val params = family.deserialize(in)
      Child(family, params, p)
    }
  }
  def min(params: Any): Double =
    params.asInstanceOf[Params].map { child => child.family.min(child.params) }.min
  def max(params: Any): Double =
    params.asInstanceOf[Params].map { child => child.family.max(child.params) }.max

  override def approximateCDF(value: Double, params: Any, samples: Int): Double = 
    // The CDF is the weighted sum of the child CDFs: weights 0.25 and 0.75 with child values 0.4
    // and 0.8 give 0.1 + 0.6 = 0.7.
    params.asInstanceOf[Params]
      .map { child => child.p * child.family.approximateCDF(value, child.params, samples) }
      .sum

  override def approximateCDFIsFast(params: Any): Boolean =
    // The mixture counts as fast only if every child is fast.
    params.asInstanceOf[Params]
      .forall { child => child.family.approximateCDFIsFast(child.params) }

  object UniformAggregate
    extends Aggregator[UnivariateDistribution, List[UnivariateDistribution], UnivariateDistribution]
  {
    type T = List[UnivariateDistribution]

    def zero: T = Nil
    /**
     * Prepending reverses arrival order, and merge concatenates, so child order depends on
     * partitioning.
     */
    def reduce(buffer: T, dataPoint: UnivariateDistribution) = dataPoint +: buffer
    def merge(b1: T, b2: T) = b1 ++ b2
    def finish(reduction: T): UnivariateDistribution = {
      // Each input gets equal weight, e.g. four inputs give 0.25 apiece; with no inputs there is
      // no mixture, and the result is null, as for other SQL aggregates.
      if(reduction.isEmpty) { return null }
      val p = 1.0 / reduction.size
      new UnivariateDistribution(
        NumericalMixture, 
        reduction.map { dist => Child(dist.family.asInstanceOf[NumericalDistributionFamily], dist.params, p) }
      )
    }
    def bufferEncoder: Encoder[T] = 
      ExpressionEncoder[T]()
    def outputEncoder: Encoder[UnivariateDistribution] = 
      ExpressionEncoder[UnivariateDistribution]()
  }

  /**
   * The aggregator is wrapped as a Spark user-defined aggregate function for DataFrame or SQL use.
   */
  val uniform = udaf(UniformAggregate)
}
