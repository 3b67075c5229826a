/*
 * Empty JAXB root type that marshals to a JupiterUsageHourly element with no content.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JupiterUsageHourly")
public class JupiterUsageDaily {

}
