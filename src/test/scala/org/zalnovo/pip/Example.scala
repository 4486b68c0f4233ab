/*
 * Runs a local Spark session end to end. It registers the functions and groups three Discretized
 * distributions into a uniform mixture per group. Each mixture is then discretized into bins of
 * width 0.5 from 0 to 2.5 using 1000 samples, and probabilities are summed per interval through
 * Histogram.
 */
package org.zalnovo.pip

import org.apache.spark.sql.SparkSession
import org.zalnovo.pip.distribution.Discretized
import org.zalnovo.pip.distribution.Discretized.Bin
import org.zalnovo.pip.udf.{ DataRow, Histogram }
import org.zalnovo.pip.udt.UnivariateDistribution

/**
  * Mixes a few distributions per group, discretizes the mixtures and sums a histogram
  */
object Example
{
  def main(args: Array[String]): Unit =
  {
    val spark = SparkSession.builder.master("local[1]").config("spark.driver.host", "localhost").appName("pip example").getOrCreate()
    import spark.implicits._
    // Must run before the SQL below, which calls discretize and uniform_mixture.
    Pip.init(spark)

    def dist(bins: Bin*) = UnivariateDistribution(Discretized, bins)
    Seq(
      ("a", dist(Bin(0, 1, 0.5), Bin(1, 2, 0.5))),
      ("a", dist(Bin(0, 1, 0.2), Bin(1, 2, 0.8))),
      ("b", dist(Bin(0, 2, 1.0)))
    ).toDF("grp", "dist").createOrReplaceTempView("dists")

    spark.sql("SELECT grp, uniform_mixture(dist) AS mixture FROM dists GROUP BY grp ORDER BY grp")
      .createOrReplaceTempView("mixtures")
    spark.table("mixtures").show(false)
    spark.sql("SELECT grp, discretize(mixture, :low, :high, :step, :samples) AS binned FROM mixtures",
      Map("low" -> 0.0, "high" -> 2.5, "step" -> 0.5, "samples" -> 1000)).show(false)

    // Intervals 0, 2 and 0 feed the Histogram aggregator.
    Seq(DataRow(0, 0.25), DataRow(2, 0.5), DataRow(0, 0.25)).toDS().select(Histogram.toColumn).show(false)
    spark.stop()
  }
}
