/*
 * A plain mutable holder with getters and setters and no other behaviour. The upgrade services
 * create one per row and read its fields back when building update parameters. The plan base
 * quantity step fills the id, units, material and planqty fields, while the source type step fills
 * only manufactureEntryId and sourceType. The class defines no equals or hashCode, so HashSet
 * membership compares these objects by identity.
 */
package kd.mmc.om.mservice.upgrade.entity;

import java.math.BigDecimal;

/**
 * Holds one row for the upgrade steps: ids, units and quantity for the plan base quantity step,
 * and sourceType for the source type code A, B or C.
 */
public class SubinStorageEntity {
    /**
     * //生产订单明细Id
     */
    private Long manufactureEntryId;
    /**
     * //生产订单单位
     */
    private Long unit;
    /**
     * //生产订单基本单位
     */
    private Long baseunit;
    /**
     * //订单物料
     */
    private Long materielmasterid;
    /**
     * //计划量
     */
    private BigDecimal planqty;
    /**
     * qtyInXLog and baseqtyInXLog are only stored and returned. Neither upgrade service here sets
     * or reads them.
     */
    private String qtyInXLog;
    private String baseqtyInXLog;

    private String sourceType;

    public Long getManufactureEntryId() {
        return manufactureEntryId;
    }

    public void setManufactureEntryId(Long manufactureEntryId) {
        this.manufactureEntryId = manufactureEntryId;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public Long getMaterielmasterid() {
        return materielmasterid;
    }

    public void setMaterielmasterid(Long materielmasterid) {
        this.materielmasterid = materielmasterid;
    }

    public BigDecimal getPlanqty() {
        return planqty;
    }

    public void setPlanqty(BigDecimal planqty) {
        this.planqty = planqty;
    }

    public String getQtyInXLog() {
        return qtyInXLog;
    }

    public void setQtyInXLog(String qtyInXLog) {
        this.qtyInXLog = qtyInXLog;
    }

    public String getBaseqtyInXLog() {
        return baseqtyInXLog;
    }

    public void setBaseqtyInXLog(String baseqtyInXLog) {
        this.baseqtyInXLog = baseqtyInXLog;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
