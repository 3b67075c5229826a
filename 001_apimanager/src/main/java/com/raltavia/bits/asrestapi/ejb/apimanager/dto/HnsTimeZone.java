/*
 * JPA entity for HNS_TIME_ZONES rows, keyed by a Long id and holding a zone name and DST text. It
 * also declares HNSTimeZoneMapping for native queries: each result row yields an HnsTimeZone built
 * from the HNSTIMEZONEID, HNSTimeZone and HNSDST columns, plus the scalar DSTOffset column. A
 * query using this mapping therefore returns Object arrays pairing the entity with its offset, not
 * bare entities.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.dto;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

@Entity
@Table(name = "HNS_TIME_ZONES")
@SqlResultSetMapping(name = "HNSTimeZoneMapping", entities = @EntityResult(entityClass = HnsTimeZone.class, fields = {
        @FieldResult(name = "hnsTimeZoneId", column = "HNSTIMEZONEID"),
        @FieldResult(name = "hnsTimeZone", column = "HNSTimeZone"),
        @FieldResult(name = "hnsDst", column = "HNSDST") }), columns = @ColumnResult(name = "DSTOffset"))
public class HnsTimeZone implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator is declared, so the caller must set the id before persisting.
    @Id
    @Column(name = "HNSTIMEZONEID")
    private Long hnsTimeZoneId;

    @Column(name = "HNSTIMEZONE")
    private String hnsTimeZone;

    @Column(name = "HNSDST")
    private String hnsDst;

    /**
     * @return the hnsTimeZoneId
     */
    public Long getHnsTimeZoneId() {
        return hnsTimeZoneId;
    }

    /**
     * @param hnsTimeZoneId the hnsTimeZoneId to set
     */
    public void setHnsTimeZoneId(final Long hnsTimeZoneId) {
        this.hnsTimeZoneId = hnsTimeZoneId;
    }

    /**
     * @return the hnsTimeZone
     */
    public String getHnsTimeZone() {
        return hnsTimeZone;
    }

    /**
     * @param hnsTimeZone the hnsTimeZone to set
     */
    public void setHnsTimeZone(final String hnsTimeZone) {
        this.hnsTimeZone = hnsTimeZone;
    }

    /**
     * @return the hnsDst
     */
    public String getHnsDst() {
        return hnsDst;
    }

    /**
     * @param hnsDst the hnsDst to set
     */
    public void setHnsDst(final String hnsDst) {
        this.hnsDst = hnsDst;
    }

}
