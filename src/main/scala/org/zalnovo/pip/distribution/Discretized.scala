/*
 * Models a numeric distribution as an ordered, contiguous run of bins, each spreading its
 * probability evenly over [low, high], so the CDF is piecewise linear. apply builds the bins from
 * another distribution, either by differencing its approximate CDF at the bin edges or by counting
 * random samples. Both results and every deserialized value pass through check. Params arrive as
 * Any and are cast to the bin sequence before use. Serialization writes the bin count and then
 * low, high and p for each bin, which deserialize reads back in the same order.
 */
package org.zalnovo.pip.distribution

import scala.util.Random
import scala.collection.Searching._
import java.io.ObjectOutputStream
import java.io.ObjectInputStream
import org.zalnovo.pip.udt.UnivariateDistribution
import org.zalnovo.pip.udt.UnivariateDistributionConstructor
import org.apache.spark.sql.catalyst.expressions.Expression

/**
  * An approximation of a distribution as a sequence of bins, 
  * giving a piecewise linear cumulative distribution function
  */
object Discretized
  extends NumericalDistributionFamily
  with CDFSupported
{
  /**
   * Tolerance allowed when check compares the sum of bin probabilities with 1.
   */
  val ACCURACY = 0.0001

  case class Bin(
    low: Double, 
    high: Double,
    p: Double 
  ) 

  type Params = Seq[Bin]

  /**
   * Requires at least one bin and probabilities summing to 1 within ACCURACY. Each later bin must
   * have low < high and start exactly where the previous bin ends. Returns the bins unchanged.
   */
  def check(bins: Params) = { 
    assert(!bins.isEmpty)
    assert(Math.abs(bins.map { _.p }.sum - 1.0) < ACCURACY,
      s"Unexpected bin boundaries: ${bins.map { _.p }.sum} = ${bins.map { _.p }.mkString(" + ")}")

    { 
      var curr = bins.head.high
      for(b <- bins.tail){
        assert(b.low < b.high)
        assert(b.low == curr)
        curr = b.high
      }
    }
    bins
  }

  def sample(params: Any, random: Random): Double =
  {
    var x = random.nextDouble()
    var bins = params.asInstanceOf[Params]
    // Subtracts bin masses from a uniform draw until it falls inside a bin; the last bin takes any
    // remainder.
    while(x > bins.head.p && bins.size > 1){ x -= bins.head.p; bins = bins.tail }
    // Rescales the draw to a position within the chosen bin. With masses 0.3 and 0.7 and a draw of
    // 0.5, this gives 0.2 / 0.7 ≈ 0.29 of the way across the second bin.
    x = x / bins.head.p
    return (x * (bins.head.high - bins.head.low)) + bins.head.low
  }

  /**
   * Adds the full mass of bins whose high is at or below value, and a linear share of the bin
   * containing value. For example, a bin [0, 2] with p 0.5 and value 1 adds 0.25.
   */
  def cdf(value: Double, params: Any) =
    params.asInstanceOf[Params]
      .map { bin => 
        if(value >= bin.high){ bin.p }
        else if(value >= bin.low) { 
          bin.p * ((value - bin.low) / (bin.high - bin.low))
        } else { 0.0 }
      }.sum

  def serialize(out: ObjectOutputStream, params: Any) = 
  {
    val bins = params.asInstanceOf[Params]
    out.writeInt(bins.size)
    for(bin <- bins)
    {
      out.writeDouble(bin.low)
      out.writeDouble(bin.high)
      out.writeDouble(bin.p)
    }
  }

  def deserialize(in: ObjectInputStream): Params =
  {
    val len = in.readInt()
    check( 
      (0 until len)
        .map { _ => 
          val low = in.readDouble()
          val high = in.readDouble()
          val p = in.readDouble()
          Bin(low, high, p)
        }
        .toSeq
    )
  }

  /**
   * Uses only the bin masses, not their widths; bins with zero mass add nothing.
   */
  def entropy(params: Any): Double =
    params.asInstanceOf[Params].map { bin => 
      if(bin.p > 0){ -Math.log(bin.p) * bin.p } else { 0.0 }
    }.sum

  /**
   * Needs identical edges in both inputs. The result is infinite where target has mass and base
   * has none.
   */
  def klDivergence(target: Any, base: Any): Double = 
  {
    assert(sameBins(target, base))
    target.asInstanceOf[Params].zip(base.asInstanceOf[Params]).map { case (bin, base) => 
      if(bin.p > 0){ 
        if(base.p > 0){ bin.p * Math.log(bin.p / base.p) } else { Double.PositiveInfinity }
      } else { 0.0 }
    }.sum
  }

  def min(params: Any) = params.asInstanceOf[Params].head.low
  def max(params: Any) = params.asInstanceOf[Params].last.high

  def describe(params: Any): String = 
    "Discretized(" + 
      params.asInstanceOf[Params].map { b => s"[${b.low}, ${b.high}] -> ${b.p}" }.mkString(", ") +
    ")"

  /**
   * Lists the first low followed by every high, so n bins give n + 1 edges.
   */
  def bins(params: Any) = (params.asInstanceOf[Params].head.low +: params.asInstanceOf[Params].map { _.high }).toArray

  def sameBins(paramsA: Any, paramsB: Any) = {
    (paramsA.asInstanceOf[Params].size == paramsB.asInstanceOf[Params].size) &&
      paramsA.asInstanceOf[Params].zip(paramsB.asInstanceOf[Params]).forall { case (binA, binB) => 
        (binA.low == binB.low) &&
        (binA.high == binB.high)
      }
  }

  /**
   * bins holds sorted edges rather than Bin values. samples is used only when the base CDF is not
   * fast.
   */
  def apply(base: UnivariateDistribution, bins: Array[Double], samples: Int): Params = 
  {
    assert(bins.size >= 2)

    val baseFamily = base.family.asInstanceOf[NumericalDistributionFamily]

    val result:Seq[Bin] = 
      if(baseFamily.approximateCDFIsFast(base.params)){
        val startCDF = baseFamily.approximateCDF(bins.head, base.params, 1000)
        val endCDF = baseFamily.approximateCDF(bins.last, base.params, 1000)
        // Renormalizes to the mass between the outer edges. For example, CDFs of 0.1 and 0.9
        // divide each bin's mass by 0.8.
        val adjustCDF = endCDF - startCDF

        // Estimate based on the CDF Directly
        var lastCDF = startCDF
        var lastBin = bins.head
        bins
          .tail
          .map { binHigh => 
            val binLow = lastBin
            val cdf = baseFamily.approximateCDF(binHigh, base.params, 1000)
            val result = 
              Bin(
                binLow, 
                binHigh, 
                (cdf - lastCDF)/adjustCDF
              )
            lastCDF = cdf
            lastBin = binHigh
            result
          }

      } else {
        // Estimate based on Samples
        val counts = Array.fill(bins.size-1) { 0 }
        var missed = 0
        for(i <- 0 until samples){
          val sample = base.family.sample(base.params, Random).asInstanceOf[Double]
          // A sample exactly on an edge lands in the bin below it. A sample equal to the first
          // edge, or outside the edges, counts as missed.
          val bin = bins.search(sample)

          if(bin.insertionPoint != 0 && 
             bin.insertionPoint < bins.size) {

            counts(bin.insertionPoint-1) += 1 
          } else {
            missed += 1
          }
        }
        counts.zipWithIndex.map { case (count, bin) =>
          val binLow = bins(bin)
          val binHigh = bins(bin+1)
          // Divides by the in-range samples only, so the masses sum to 1 even when some samples
          // missed.
          val p = count.toDouble / (samples-missed)
          Bin(binLow, binHigh, p)
        }
      }
      // Sanity check
      check(result)
  }

  case class Constructor(args: Seq[Expression]) 
    extends UnivariateDistributionConstructor
  {
    def family = Discretized
    def params(values: Seq[Any]): Params =  
      // Arguments are the base distribution, first edge, exclusive end and step for the edges, and
      // the sample count.
      Discretized(
        UnivariateDistribution.decode(values(0)),
        values(1).asInstanceOf[Double].until(values(2).asInstanceOf[Double], values(3).asInstanceOf[Double]).toArray,
        values(4).asInstanceOf[Int]
      )

    override def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Constructor = copy(newChildren)
  }
}
