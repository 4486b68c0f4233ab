package org.zalnovo.pip.distribution

/**
  * A family with an exact cumulative distribution function
  */
trait CDFSupported
  extends NumericalDistributionFamily
{
  def cdf(value: Double, params: Any): Double

  override def approximateCDF(value: Double, params: Any, samples: Int): Double = cdf(value, params)
  override def approximateCDFIsFast(params: Any): Boolean = true
}
