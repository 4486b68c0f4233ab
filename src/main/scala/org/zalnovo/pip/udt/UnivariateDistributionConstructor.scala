package org.zalnovo.pip.udt

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.DataType
import org.zalnovo.pip.distribution.DistributionFamily

/**
  * An expression that builds a distribution of `family` from the values of its args
  */
trait UnivariateDistributionConstructor
  extends Expression
  with CodegenFallback
{
  def args: Seq[Expression]
  def family: DistributionFamily
  def params(values: Seq[Any]): Any

  def children = args
  def nullable = children.exists { _.nullable }
  def dataType: DataType = new UnivariateDistributionType

  /**
   * A null arg, such as the mixture of an empty group, gives null
   */
  def eval(input: InternalRow): Any =
  {
    val values = args.map { _.eval(input) }
    if(values.contains(null)) { null }
    else { UnivariateDistribution.encode(UnivariateDistribution(family, params(values))) }
  }
}
