/*
 * Pairs an integer interval index with a probability mass.
 */
package org.zalnovo.pip.udf

case class DataRow(interval: Int, prob: Double)
