/*
 * Stores a distribution, meaning a family plus its params, in a Spark SQL binary column. The UDT's
 * serialize and deserialize hand off to encode and decode. encode writes the family's label with
 * writeUTF and then lets that family write its own params. decode must therefore read the label
 * first, to find the family, before passing it the rest of the stream.
 */
package org.zalnovo.pip.udt

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream }
import org.apache.spark.sql.types.{ BinaryType, DataType, SQLUserDefinedType, UserDefinedType }
import org.zalnovo.pip.distribution.DistributionFamily

@SQLUserDefinedType(udt = classOf[UnivariateDistributionType])
case class UnivariateDistribution(family: DistributionFamily, params: Any)
{
  override def toString = family.describe(params)
}

object UnivariateDistribution
{
  /**
   * The stored form: the family's label, then the family's own serialization of params
   */
  def encode(dist: UnivariateDistribution): Array[Byte] =
  {
    val bytes = new ByteArrayOutputStream()
    val out = new ObjectOutputStream(bytes)
    out.writeUTF(dist.family.label)
    dist.family.serialize(out, dist.params)
    // Closing flushes the object stream's buffered data into bytes; reading the array before this
    // could miss the tail.
    out.close()
    bytes.toByteArray
  }

  def decode(value: Any): UnivariateDistribution =
  {
    val in = new ObjectInputStream(new ByteArrayInputStream(value.asInstanceOf[Array[Byte]]))
    // An unknown label fails here, because the families map is applied directly.
    val family = DistributionFamily(in.readUTF())
    UnivariateDistribution(family, family.deserialize(in))
  }
}

class UnivariateDistributionType extends UserDefinedType[UnivariateDistribution]
{
  def sqlType: DataType = BinaryType
  def serialize(dist: UnivariateDistribution): Any = UnivariateDistribution.encode(dist)
  def deserialize(datum: Any): UnivariateDistribution = UnivariateDistribution.decode(datum)
  def userClass = classOf[UnivariateDistribution]
}
