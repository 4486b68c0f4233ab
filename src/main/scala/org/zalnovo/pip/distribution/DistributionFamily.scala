package org.zalnovo.pip.distribution

import java.io.{ ObjectOutputStream, ObjectInputStream }
import scala.util.Random

/**
  * A family of distributions: its objects hold the logic, and the params of
  * one distribution are handed to each call
  */
trait DistributionFamily
{
  def label: String = getClass.getSimpleName.stripSuffix("$")
  def sample(params: Any, random: Random): Any
  def describe(params: Any): String
  def serialize(out: ObjectOutputStream, params: Any): Unit
  def deserialize(in: ObjectInputStream): Any
}

object DistributionFamily
{
  val families = Seq[DistributionFamily](Discretized, NumericalMixture).map { f => f.label -> f }.toMap

  def apply(label: String): DistributionFamily = families(label)
}
