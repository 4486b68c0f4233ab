/*
 * Checks the SQL side against one shared local session: discretize in SQL, uniform_mixture both as
 * a column function and in SQL, the column's round trip and string cast, and the Histogram
 * aggregator. The lazy spark value registers the functions once, on first use, before any test
 * query runs.
 */
package org.zalnovo.pip

import org.apache.spark.sql.SparkSession
import org.junit.Test
import org.junit.Assert._
import org.zalnovo.pip.distribution.{ Discretized, NumericalMixture }
import org.zalnovo.pip.distribution.Discretized.Bin
import org.zalnovo.pip.distribution.NumericalMixture.Child
import org.zalnovo.pip.udf.{ DataRow, Histogram }
import org.zalnovo.pip.udt.UnivariateDistribution

object PipTest
{
  lazy val spark = { val s = SparkSession.builder.master("local[1]").config("spark.driver.host", "localhost").getOrCreate(); Pip.init(s); s }
}

class PipTest
{
  import PipTest.spark
  import spark.implicits._

  val a = Seq(Bin(0, 1, 0.5), Bin(1, 2, 0.5))
  val b = Seq(Bin(0, 1, 0.2), Bin(1, 2, 0.8))

  @Test def discretizeInSQL(): Unit =
  {
    Seq(UnivariateDistribution(Discretized, a)).toDF("dist").createOrReplaceTempView("dists")
    val binned = spark.sql("SELECT discretize(dist, :low, :high, :step, :samples) FROM dists",
      Map("low" -> 0.5, "high" -> 2.0, "step" -> 0.5, "samples" -> 0)).as[UnivariateDistribution].head
    assertEquals(Seq(Bin(0.5, 1.0, 0.5), Bin(1.0, 1.5, 0.5)), binned.params)
    // The WHERE clause keeps no rows, so uniform_mixture over empty input yields null, and the
    // constructor expression returns null for a null arg.
    assertNull(spark.sql("SELECT discretize(uniform_mixture(dist), :low, :high, :step, :samples) FROM dists WHERE dist IS NULL",
      Map("low" -> 0.5, "high" -> 2.0, "step" -> 0.5, "samples" -> 0)).as[UnivariateDistribution].head)
  }

  @Test def mixPerGroup(): Unit =
  {
    val dists = Seq(("x", UnivariateDistribution(Discretized, a)), ("x", UnivariateDistribution(Discretized, b))).toDF("grp", "dist")
    dists.createOrReplaceTempView("grouped")
    // Each input carries weight 0.5, one over the group size of two; a set is compared so the
    // order of children does not matter.
    val children = Set(Child(Discretized, a, 0.5), Child(Discretized, b, 0.5))
    for(mixed <- Seq(
      dists.groupBy("grp").agg(NumericalMixture.uniform($"dist")).as[(String, UnivariateDistribution)].head._2,
      spark.sql("SELECT uniform_mixture(dist) FROM grouped GROUP BY grp").as[UnivariateDistribution].head
    )){
      assertEquals(NumericalMixture, mixed.family)
      assertEquals(children, mixed.params.asInstanceOf[NumericalMixture.Params].toSet)
    }
    // Filtering to a group with no rows makes the aggregate null.
    assertNull(dists.filter($"grp" === "y").agg(NumericalMixture.uniform($"dist")).as[UnivariateDistribution].head)
  }

  @Test def distributionColumn(): Unit =
  {
    val mixture = UnivariateDistribution(NumericalMixture, Seq(Child(Discretized, a, 1.0)))
    val ds = Seq(mixture).toDS()
    assertEquals(mixture, ds.collect().head)
    assertEquals(mixture.family.describe(mixture.params), ds.select($"value".cast("string")).as[String].head)
  }

  @Test def histogram(): Unit =
  {
    val rows = Seq(DataRow(3, 0.25), DataRow(0, 0.5), DataRow(3, 0.125)).toDS()
    // The assertion expects two entries: 0.5 for interval 0 and 0.25 + 0.125 = 0.375 for interval
    // 3.
    assertArrayEquals(Array(0.5, 0.375), rows.select(Histogram.toColumn).head, 0.0)
  }
}
