/*
 * One formula set as the formula services use it: its code and what it depends on (the result
 * item it writes, the calculation items and functions it reads, the items it exports).
 */
package kd.wtc.wtp.common.formula;

import java.util.Set;

/**
 * description: 考勤公式
 */
public class AttFormula {

    private Long id;
    private String name;
    /**
     * The code text the formula services run for this formula.
     */
    private String executeCode;
    /**
     * Every set field stays null until its setter is called, so readers must allow for null.
     */
    private Set<Long> dependedResultItemIdSet;
    private Set<String> dependedCalItemUnicodeSet;
    private Set<String> dependedFuncUnicodeSet;
    private Set<Long> exportItemIdSet;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    /**
     * Returns the stored set itself, not a copy, so changes made through it change this formula.
     */
    public Set<Long> getDependedResultItemIdSet() {
        return dependedResultItemIdSet;
    }

    public void setDependedResultItemIdSet(Set<Long> dependedResultItemIdSet) {
        this.dependedResultItemIdSet = dependedResultItemIdSet;
    }

    public Set<String> getDependedCalItemUnicodeSet() {
        return dependedCalItemUnicodeSet;
    }

    public void setDependedCalItemUnicodeSet(Set<String> dependedCalItemUnicodeSet) {
        this.dependedCalItemUnicodeSet = dependedCalItemUnicodeSet;
    }

    public Set<String> getDependedFuncUnicodeSet() {
        return dependedFuncUnicodeSet;
    }

    public void setDependedFuncUnicodeSet(Set<String> dependedFuncUnicodeSet) {
        this.dependedFuncUnicodeSet = dependedFuncUnicodeSet;
    }

    public Set<Long> getExportItemIdSet() {
        return exportItemIdSet;
    }

    public void setExportItemIdSet(Set<Long> exportItemIdSet) {
        this.exportItemIdSet = exportItemIdSet;
    }

    /**
     * Each set is printed with its own toString, and a null set prints as "null".
     */
    @Override
    public String toString() {
        return "AttFormula{" + "id=" + id + ", name='" + name + '\'' + ", executeCode='" + executeCode + '\''
            + ", dependedResultItemIdSet=" + dependedResultItemIdSet + ", dependedCalItemUnicodeSet="
            + dependedCalItemUnicodeSet + ", dependedFuncUnicodeSet=" + dependedFuncUnicodeSet
            + ", exportItemIdSet=" + exportItemIdSet + '}';
    }
}
