/*
 * Plain data holder for one group-to-item link; both sides are stored as names, and the row id
 * stays null until the row is inserted, when MappingRelationDao writes the new row id back into
 * it.
 */
package com.alterel.xcamera.dao;

/**
 * One row of MAPPING_RELATION: a sticker item listed in a group, both by name.
 */
public class MappingRelation {
    /**
     * Null marks a row not yet saved; an insert binds no value for _id in that case.
     */
    private Long relationId;
    private String groupName;
    private String itemName;

    public MappingRelation() {
    }

    public MappingRelation(Long relationId, String groupName, String itemName) {
        this.relationId = relationId;
        this.groupName = groupName;
        this.itemName = itemName;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
