/*
 * Shared state passed through every validation step. It holds the data that entered the operation,
 * the data still passing, caller-supplied extra parameters, and warning and error message sets.
 * The message sets are keyed either by bill id or by row number.
 */
package kd.wtc.wtp.business.validator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作校验结果集
 *
 */
public class ValidateResult implements Serializable {


    /**
     * 有效进入操作的单据
     */
    private List<DynamicObject> checkDataList;
    /**
     * 所有校验规则处理成功的单据集合
     */
    private List<DynamicObject> successDataList;
    /**
     * 扩展参数
     */
    private Map<String, Object> customMap;

    /**
     * The no-argument form leaves both lists and customMap null. Only the four message maps start
     * out empty.
     */
    public ValidateResult() {
    }

    public ValidateResult(List<DynamicObject> checkDataList, Map<String, Object> customMap) {
        this.checkDataList = checkDataList;
        this.customMap = customMap;
        // The success list starts as the very same list object as the input list. Changes made
        // through one are seen through the other until a setter replaces either one.
        this.successDataList = checkDataList;
    }

    // key为单据id
    private Map<Long, Set<String>> warmMsgMap = new HashMap<>(10);
    // key为单据id
    private Map<Long, Set<String>> errMsgMap = new HashMap<>(10);
    // key为行号
    private Map<Integer, Set<String>> warmTipsMap = new HashMap<>(16);
    // key为行号
    private Map<Integer, Set<String>> errTipsMap = new HashMap<>(16);

    public List<DynamicObject> getCheckDataList() {
        return checkDataList;
    }

    public void setCheckDataList(List<DynamicObject> checkDataList) {
        this.checkDataList = checkDataList;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void setCustomMap(Map<String, Object> customMap) {
        this.customMap = customMap;
    }

    /**
     * Returns the live list, so a step can narrow it in place or replace it through the setter.
     */
    public List<DynamicObject> getSuccessDataList() {
        return successDataList;
    }

    public void setSuccessDataList(List<DynamicObject> successDataList) {
        this.successDataList = successDataList;
    }

    /**
     * Getters hand back the live maps with no copy, so steps record messages by adding to them
     * directly. A Set per key stores each distinct message once.
     */
    public Map<Long, Set<String>> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Long, Set<String>> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Map<Integer, Set<String>> getErrTipsMap() {
        return errTipsMap;
    }

    public void setErrTipsMap(Map<Integer, Set<String>> errTipsMap) {
        this.errTipsMap = errTipsMap;
    }

    public Map<Long, Set<String>> getWarmMsgMap() {
        return warmMsgMap;
    }

    public void setWarmMsgMap(Map<Long, Set<String>> warmMsgMap) {
        this.warmMsgMap = warmMsgMap;
    }

    public Map<Integer, Set<String>> getWarmTipsMap() {
        return warmTipsMap;
    }

    /**
     * Replacing a map discards any messages earlier steps put into the old one.
     */
    public void setWarmTipsMap(Map<Integer, Set<String>> warmTipsMap) {
        this.warmTipsMap = warmTipsMap;
    }
}
