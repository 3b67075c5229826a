/*
 * JPA entity for one row of AS_RESTAPI_PARAMETERS, holding the settings stored for one named
 * parameter of an API: its owning API id and name, an operation type, a regex, a traverse path, a
 * default value and several related text columns. It has no logic beyond field access and a
 * toString that prints every field. Because the @Id sits on a field, the provider reads and writes
 * the fields directly, so the accessors play no part in loading or saving.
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
@Table(name="AS_RESTAPI_PARAMETERS")
public class APIParameters implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Primary key filled on persist from the database sequence API_AUDIT_ID_SEQ; allocationSize=1
	 * makes each insert fetch one fresh value instead of reserving a block in memory. The audit
	 * and workflow entities draw from this same sequence, so keys across the three tables never
	 * repeat between them. Queries must name the attribute Columnid, spelled as here.
	 */
	@Id
	@SequenceGenerator(name="apiParamIDSeq",sequenceName="API_AUDIT_ID_SEQ",allocationSize=1,initialValue=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="apiParamIDSeq")
	@Column(name="COLUMN_ID")
	private int Columnid;
	
	/**
	 * Stored as a plain int, not a mapped association, so no related entity is loaded along with
	 * it.
	 */
	@Column(name="API_ID")
	private int apiID;
	
	@Column(name="API_NAME")
	private String apiName;
	
	@Column(name="PARAMETER_NAME")
	private String parameterName;
	
	@Column(name="FIELD_NAME")
	private String fieldName;
	
	/**
	 * Queries use the attribute name type; OPERATION_TYPE is only the column name.
	 */
	@Column(name="OPERATION_TYPE")
	private int type;
	
	@Column(name="REGEX")
	private String regex;
	
	@Column(name="TRAVERSE_PATH")
	private String traversePath;
	
	/**
	 * The attribute name defalutValue, spelled as here, is what queries and the accessors use.
	 */
	@Column(name="DEFAULT_VALUE")
	private String defalutValue;
	
	@Column(name="POST_BODY")
	private int postBody;
	
	@Column(name="OPTIONAL_PARENT")
	private String optionalParent;
	
	@Column(name="MANDATORY")
	private String mandatory;
	
	@Column(name="PARENTS")
	private String parents;
	
	@Column(name="POSITION")
	private String position;

	public int getColumnid() {
		return Columnid;
	}

	public int getApiID() {
		return apiID;
	}

	public String getApiName() {
		return apiName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getType() {
		return type;
	}

	public String getRegex() {
		return regex;
	}

	public String getTraversePath() {
		return traversePath;
	}

	public String getDefalutValue() {
		return defalutValue;
	}

	public int getPostBody() {
		return postBody;
	}

	public String getOptionalParent() {
		return optionalParent;
	}

	public String getMandatory() {
		return mandatory;
	}

	public String getParents() {
		return parents;
	}

	public String getPosition() {
		return position;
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

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void setTraversePath(String traversePath) {
		this.traversePath = traversePath;
	}

	public void setDefalutValue(String defalutValue) {
		this.defalutValue = defalutValue;
	}

	public void setPostBody(int postBody) {
		this.postBody = postBody;
	}

	public void setOptionalParent(String optionalParent) {
		this.optionalParent = optionalParent;
	}

	public void setMandatory(String mandatory) {
		this.mandatory = mandatory;
	}

	public void setParents(String parents) {
		this.parents = parents;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	@Override
	public String toString() {
		// String concatenation turns any unset column into the text null, so printing a partly
		// filled row never throws.
		return "APIParameters [Columnid=" + Columnid + ", apiID=" + apiID + ", apiName=" + apiName + ", parameterName="
				+ parameterName + ", fieldName=" + fieldName + ", type=" + type + ", regex=" + regex + ", traversePath="
				+ traversePath + ", defalutValue=" + defalutValue + ", postBody=" + postBody + ", optionalParent="
				+ optionalParent + ", mandatory=" + mandatory + ", parents=" + parents + ", position=" + position + "]";
	}

}
