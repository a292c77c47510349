/*
 * Holds attribute names and values identifying an exchange file's format and version.
 */
package org.fenvara.exchange;

public class OntExchange
{
  static final String expFormatName = "exFormat";
  static final String expFormat = "Meta2-Exchange-r1";

  static final String expFVersionName = "exFVersion";
  static final String expFVersion = "1.0";
}
