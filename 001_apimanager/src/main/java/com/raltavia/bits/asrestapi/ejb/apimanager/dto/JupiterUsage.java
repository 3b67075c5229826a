/*
 * JPA entity over JUPITER_USAGE_V holding download and upload byte totals, minutes used and a
 * throttle value for one date and start hour; JAXB also binds it to XML. Two native-query
 * mappings, JupiterDailyUsageMapping and JupiterHourlyUsageMapping, map the same column aliases
 * (StartDate, StartHour, Download, Upload, ConnectMinute, FAPPED) into the fields, writing date
 * and hour into the embedded key through the id. prefix. The XML element names on the getters
 * reuse those aliases, so a row read through either mapping marshals under the same names.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.dto;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "JUPITER_USAGE_V")
@SqlResultSetMappings(value = { @SqlResultSetMapping(name = "JupiterDailyUsageMapping", entities = @EntityResult(entityClass = JupiterUsage.class, fields = {
        @FieldResult(name = "id.collectionDate", column = "StartDate"),
        @FieldResult(name = "id.collectionStartTime", column = "StartHour"),
        @FieldResult(name = "aggBytesDownload", column = "Download"),
        @FieldResult(name = "aggBytesUpload", column = "Upload"),
        @FieldResult(name = "minutesUsed", column = "ConnectMinute"),
        @FieldResult(name = "currentVolUsageThrot", column = "FAPPED")})), @SqlResultSetMapping(name = "JupiterHourlyUsageMapping", entities = @EntityResult(entityClass = JupiterUsage.class, fields = {
        @FieldResult(name = "id.collectionDate", column = "StartDate"),
        @FieldResult(name = "id.collectionStartTime", column = "StartHour"),
        @FieldResult(name = "aggBytesDownload", column = "Download"),
        @FieldResult(name = "aggBytesUpload", column = "Upload"),
        @FieldResult(name = "minutesUsed", column = "ConnectMinute"),
        @FieldResult(name = "currentVolUsageThrot", column = "FAPPED")})) })
@XmlRootElement(name = "JupiterUsage")
public class JupiterUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    // The date and the start hour together are the id, so each hour of one day comes back as a
    // record of its own.
    @EmbeddedId
    private UsageKey id = new UsageKey();

    // Key class for the two key columns; the outer getters and setters reach its private fields
    // directly, which Java allows between a nested class and its enclosing class.
    @Embeddable
    public static class UsageKey implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "COLLECTION_DATE")
        private String collectionDate;

        @Column(name = "COLLECTION_START_TIME")
        private String collectionStartTime;
    }

    @Column(name = "AGG_BYTES_DOWNLOADED")
    private Long aggBytesDownload;

    @Column(name = "AGG_BYTES_UPLOADED")
    private Long aggBytesUpload;

    // Primitive ints, so an instance not filled from a row reports 0 for minutes used and for the
    // throttle value.
    @Column(name = "MINUTES_USED")
    private int minutesUsed;

    @Column(name = "CURRENT_VOL_USAGE_THROT_S")
    private int currentVolUsageThrot;

    // JAXB binds this getter and its setter as the StartDate element, reading through the key; the
    // private key field has no accessor of its own, so the key object never appears in the XML.
    @XmlElement(name = "StartDate")
    public String getCollectionDate() {
        return id.collectionDate;
    }

    public void setCollectionDate(final String dateString) {
        this.id.collectionDate = dateString;
    }

    @XmlElement(name = "StartHour")
    public String getCollectionStartTime() {
        return id.collectionStartTime;
    }

    public void setCollectionStartTime(final String collectionStartTime) {
        this.id.collectionStartTime = collectionStartTime;
    }

    @XmlElement(name = "Download")
    public Long getAggBytesDownload() {
        return aggBytesDownload;
    }

    public void setAggBytesDownload(final Long aggBytesDownload) {
        this.aggBytesDownload = aggBytesDownload;
    }

    @XmlElement(name = "Upload")
    public Long getAggBytesUpload() {
        return aggBytesUpload;
    }

    public void setAggBytesUpload(final Long aggBytesUpload) {
        this.aggBytesUpload = aggBytesUpload;
    }

    @XmlElement(name = "ConnectMinute")
    public int getMinutesUsed() {
        return minutesUsed;
    }

    public void setMinutesUsed(final int minutesUsed) {
        this.minutesUsed = minutesUsed;
    }

    // The element is named Fapped, while the native mappings read the alias FAPPED; XML names are
    // case-sensitive, so consumers must expect Fapped.
    @XmlElement(name = "Fapped")
    public int getCurrentVolUsageThrot() {
        return currentVolUsageThrot;
    }

    public void setCurrentVolUsageThrot(final int currentVolUsageThrot) {
        this.currentVolUsageThrot = currentVolUsageThrot;
    }

}
