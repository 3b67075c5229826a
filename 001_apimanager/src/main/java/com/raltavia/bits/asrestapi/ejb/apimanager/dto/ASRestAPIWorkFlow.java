/*
 * JPA entity for one row of AS_RESTAPI_WORKFLOW, tying an API id and name to a reference API, an
 * ordering number, a URL, an HTTP method and text columns for input parameters, parameters to
 * check and path parameters. It has only field access, with no logic or validation, and JPA reads
 * the fields directly because the @Id is on a field.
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
@Table(name="AS_RESTAPI_WORKFLOW")
public class ASRestAPIWorkFlow implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Key drawn on persist from API_AUDIT_ID_SEQ, the sequence the audit and parameter entities
	 * also use, one value per insert because allocationSize is 1; queries name it Columnid,
	 * spelled as here.
	 */
	@Id
	@SequenceGenerator(name="apiworflowIDSeq",sequenceName="API_AUDIT_ID_SEQ",allocationSize=1,initialValue=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="apiworflowIDSeq")
	@Column(name="COLUMN_ID")
	private int Columnid;
	
	@Column(name="API_ID")
	private int apiID;
	
	@Column(name="API_NAME")
	private String apiName;
	
	@Column(name="REFERENCE_API")
	private String refAPI;
	
	/**
	 * The SEQUENCE column holds an int ordering value for the row; nothing here sorts or checks
	 * it, so any order must come from the query that reads these rows.
	 */
	@Column(name="SEQUENCE")
	private int sequence;
	
	@Column(name="API_URL")
	private String apiURL;
	
	/**
	 * Inputs, checked parameters and path parameters are each a single string column, so any list
	 * they carry is packed into that text by whoever writes it and split by whoever reads it.
	 */
	@Column(name="INPUT_PARAMETERS")
	private String inputParams;
	
	@Column(name="PARAMETERS_TO_CHECK")
	private String checkParam;
	
	@Column(name="HTTP_METHOD")
	private String httpMethod;
	
	@Column(name="PATH_PARAMS")
	private String pathParams;

	public int getColumnid() {
		return Columnid;
	}

	public int getApiID() {
		return apiID;
	}

	public String getApiName() {
		return apiName;
	}

	public String getRefAPI() {
		return refAPI;
	}

	public int getSequence() {
		return sequence;
	}

	public String getApiURL() {
		return apiURL;
	}

	public String getInputParams() {
		return inputParams;
	}

	public String getCheckParam() {
		return checkParam;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public String getPathParams() {
		return pathParams;
	}

	public void setColumnid(int columnid) {
		Columnid = columnid;
	}

	public void setApiID(int apiID) {
		this.apiID = apiID;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setRefAPI(String refAPI) {
		this.refAPI = refAPI;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setApiURL(String apiURL) {
		this.apiURL = apiURL;
	}

	public void setInputParams(String inputParams) {
		this.inputParams = inputParams;
	}

	public void setCheckParam(String checkParam) {
		this.checkParam = checkParam;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setPathParams(String pathParams) {
		this.pathParams = pathParams;
	}

}
