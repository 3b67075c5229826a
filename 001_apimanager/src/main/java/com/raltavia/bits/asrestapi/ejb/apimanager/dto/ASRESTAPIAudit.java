/*
 * JPA entity for one row of AS_RESTAPI_AUDIT, recording a request and its response as text, along
 * with the source, the method type and two dates that are also held as strings. The six-argument
 * constructor fills everything but the id, which the provider assigns on persist from
 * API_AUDIT_ID_SEQ, the sequence the parameter and workflow entities also use.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.dto;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name="AS_RESTAPI_AUDIT")
public class ASRESTAPIAudit implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Boxed Long, so an unsaved record has a null id rather than 0 and the provider can tell it is
	 * new.
	 */
	@Id
	@SequenceGenerator(name="apiAuditIDSeq",sequenceName="API_AUDIT_ID_SEQ",allocationSize=1,initialValue=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="apiAuditIDSeq")
	@Column(name="API_AUDIT_ID")
	private Long id;
	
	/**
	 * Dates are plain strings, so no parsing or format check happens here; whatever text the
	 * caller passes is kept.
	 */
	@Column(name="API_REQ_DT")
	private String reqDate;
	
	@Column(name="API_SRC")
	private String source;
	
	@Column(name="API_METHOD_TYPE")
	private String methodType;
	
	@Column(name="API_REQUEST")
	private String request;
	
	@Column(name="API_RESPONSE")
	private String response;
	
	@Column(name="LAST_MODIFY_DT")
	private String lastModifyDate;
	

	/**
	 * No-argument constructor that JPA needs to build instances when loading rows.
	 */
	public ASRESTAPIAudit() {}
	
	public ASRESTAPIAudit(String reqDate, String source, String methodType, String request, String response,
			String lastModifyDate) {
		super();
		this.reqDate = reqDate;
		this.source = source;
		this.methodType = methodType;
		this.request = request;
		this.response = response;
		this.lastModifyDate = lastModifyDate;
	}


	public void setId(long id) {
		this.id = id;
	}

	public void setReqDate(String reqDate) {
		this.reqDate = reqDate;
	}

	/**
	 * Unboxes the Long id, so calling this before an id is set or generated throws
	 * NullPointerException.
	 */
	public long getId() {
		return id;
	}

	public String getReqDate() {
		return reqDate;
	}

	public String getSource() {
		return source;
	}

	public String getMethodType() {
		return methodType;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public String getLastModifyDate() {
		return lastModifyDate;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

}
