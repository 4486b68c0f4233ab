/*
 * Gives a family numeric bounds, an approximate CDF taking a sample count, and a speed flag.
 */
package org.zalnovo.pip.distribution

trait NumericalDistributionFamily
  extends DistributionFamily
{
  def min(params: Any): Double
  def max(params: Any): Double
  def approximateCDF(value: Double, params: Any, samples: Int): Double
  def approximateCDFIsFast(params: Any): Boolean
}
