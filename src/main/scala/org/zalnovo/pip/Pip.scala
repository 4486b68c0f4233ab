/*
 * Registers the two SQL functions: discretize as a temporary function built by
 * Discretized.Constructor, and uniform_mixture as a UDF.
 */
package org.zalnovo.pip

import org.apache.spark.sql.SparkSession
import org.zalnovo.pip.distribution.{ Discretized, NumericalMixture }

object Pip
{
  def init(spark: SparkSession): Unit =
  {
    spark.sessionState.functionRegistry.createOrReplaceTempFunction("discretize", Discretized.Constructor, "scala_udf")
    spark.udf.register("uniform_mixture", NumericalMixture.uniform)
  }
}
