/*
 * Tests the distribution families without Spark: Discretized queries and checks, KL divergence,
 * discretizing a mixture through its CDF or a sampled family through its draws, and
 * NumericalMixture queries. A Random whose nextDouble returns a fixed value makes sampling
 * deterministic. Draws feeds chosen values in as samples.
 */
package org.zalnovo.pip.distribution

import java.io.{ ObjectOutputStream, ObjectInputStream }
import scala.util.Random
import org.junit.Test
import org.junit.Assert._
import org.zalnovo.pip.distribution.Discretized.Bin
import org.zalnovo.pip.distribution.NumericalMixture.Child
import org.zalnovo.pip.udt.UnivariateDistribution

/** A family whose CDF is not fast: each sample is the next value of its params */
object Draws extends NumericalDistributionFamily
{
  /**
   * The params are an iterator, so each call consumes one value and a Draws distribution cannot be
   * replayed.
   */
  def sample(params: Any, random: Random) = params.asInstanceOf[Iterator[Double]].next()
  def describe(params: Any) = ???
  def serialize(out: ObjectOutputStream, params: Any) = ???
  def deserialize(in: ObjectInputStream) = ???
  def min(params: Any) = ???
  def max(params: Any) = ???
  def approximateCDF(value: Double, params: Any, samples: Int) = ???
  /**
   * Reports a slow CDF; approximateCDF is unimplemented here, so discretizeFromSamples exercises
   * the sampling path.
   */
  def approximateCDFIsFast(params: Any) = false
}

class DistributionTest
{
  /**
   * Every nextDouble returns x, so a draw lands at a known point.
   */
  def fixed(x: Double) = new Random { override def nextDouble() = x }
  val d = Seq(Bin(0, 1, 0.5), Bin(1, 3, 0.5))
  val e = Seq(Bin(0, 1, 1.0), Bin(1, 3, 0.0))

  @Test def queryDiscretized(): Unit =
  {
    // d puts 0.5 on [0,1] and 0.5 on [1,3]. At 0.5 the CDF is 0.5 · 0.5 = 0.25, at 2.0 it is 0.5 +
    // 0.5 · 0.5 = 0.75, and outside the range it is 0 or 1.
    assertEquals(Seq(0.0, 0.25, 0.75, 1.0), Seq(-1.0, 0.5, 2.0, 5.0).map { Discretized.cdf(_, d) })
    // Draw 0.75 falls halfway through the second bin's mass, giving 1 + 0.5 · 2 = 2.0.
    assertEquals(2.0, Discretized.sample(d, fixed(0.75)), 1e-9)
    assertEquals((0.0, 3.0), (Discretized.min(d), Discretized.max(d)))
    // Two equal-mass bins give −2 · 0.5 · ln 0.5 = ln 2.
    assertEquals(Math.log(2), Discretized.entropy(d), 1e-9)
    assertEquals("Discretized([0.0, 1.0] -> 0.5, [1.0, 3.0] -> 0.5)", Discretized.describe(d))
    assertArrayEquals(Array(0.0, 1.0, 3.0), Discretized.bins(d), 0.0)
    // Only the edges are compared, not the masses.
    assertTrue(Discretized.sameBins(d, e))
    assertFalse(Discretized.sameBins(d, Seq(Bin(0, 2, 0.5), Bin(2, 3, 0.5))))
  }

  @Test def klDivergence(): Unit =
  {
    // KL(e‖d) = 1 · ln(1 / 0.5) = ln 2; the reverse puts mass 0.5 where e has none, so it is
    // infinite.
    assertEquals(Math.log(2), Discretized.klDivergence(e, d), 1e-9)
    assertEquals(Double.PositiveInfinity, Discretized.klDivergence(d, e), 0.0)
  }

  @Test def checkRejectsBadBins(): Unit =
  {
    // Masses summing to 0.9, a gap between bins, and a single edge must each fail an assertion.
    assertThrows(classOf[AssertionError], () => Discretized.check(Seq(Bin(0, 1, 0.5), Bin(1, 2, 0.4))))
    assertThrows(classOf[AssertionError], () => Discretized.check(Seq(Bin(0, 1, 0.5), Bin(2, 3, 0.5))))
    assertThrows(classOf[AssertionError], () => Discretized(UnivariateDistribution(Discretized, d), Array(0.0), 10))
  }

  @Test def discretizeFromCDF(): Unit =
  {
    // No samples: only the CDF of a mixture of Discretized can give these p
    val mixture = UnivariateDistribution(NumericalMixture, Seq(Child(Discretized, d, 0.5), Child(Discretized, e, 0.5)))
    // The mixture's CDF is 0.375 at 0.5, 0.75 at 1.0 and 0.875 at 2.0. The bin masses 0.375 and
    // 0.125, divided by their total 0.5, give 0.75 and 0.25.
    assertEquals(Seq(0.75, 0.25), Discretized(mixture, Array(0.5, 1.0, 2.0), 0).map { _.p })
  }

  @Test def discretizeFromSamples(): Unit =
  {
    val base = UnivariateDistribution(Draws, Iterator(0.5, 1.5, 5.0, 1.5, -1.0))
    // Of five draws, 5.0 and −1.0 fall outside [0,2]; 0.5 lands in the first bin and both 1.5
    // draws in the second, giving 1/3 and 2/3.
    assertEquals(Seq(1.0 / 3, 2.0 / 3), Discretized(base, Array(0.0, 1.0, 2.0), 5).map { _.p })
  }

  @Test def queryMixture(): Unit =
  {
    val mixture = Seq(Child(Discretized, d, 0.3), Child(Discretized, Seq(Bin(10, 11, 1.0)), 0.7))
    // 0.2 is below the first weight 0.3, so d is picked, and the same 0.2 maps to 0.2 / 0.5 · 1 =
    // 0.4.
    assertEquals(0.4, NumericalMixture.sample(mixture, fixed(0.2)).asInstanceOf[Double], 1e-9)
    // 0.5 passes the weight 0.3, so the single-bin child [10,11] is picked, and the draw lands at
    // its midpoint.
    assertEquals(10.5, NumericalMixture.sample(mixture, fixed(0.5)).asInstanceOf[Double], 1e-9)
    assertEquals(0.3 * 1.0 + 0.7 * 0.5, NumericalMixture.approximateCDF(10.5, mixture, 0), 1e-9)
    assertEquals((0.0, 11.0), (NumericalMixture.min(mixture), NumericalMixture.max(mixture)))
    assertEquals("Mixture of " + Discretized.describe(d) + "->0.3; Discretized([10.0, 11.0] -> 1.0)->0.7",
      NumericalMixture.describe(mixture))
  }
}
