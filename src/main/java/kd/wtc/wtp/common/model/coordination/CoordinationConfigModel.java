/*
 * Serializable pair of a coordination configuration type and the flag that decides what happens
 * when no rule matches. The flag is a Boolean rather than a boolean because null is a distinct
 * third state.
 */
package kd.wtc.wtp.common.model.coordination;

import java.io.Serializable;

import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

/**
 * 协作配置类型及规则未命中时是否清空：null 不处理，TRUE 清空，FALSE 沿用原值
 */
public class CoordinationConfigModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The type decides which file field or scheme the configuration covers.
     */
    private CoordinationConfTypeEnums coordinationConfTypeEnums;
    /**
     * Defaults to null, which means no action.
     */
    private Boolean setEmpty;

    public CoordinationConfTypeEnums getCoordinationConfTypeEnums() {
        return coordinationConfTypeEnums;
    }

    public void setCoordinationConfTypeEnums(CoordinationConfTypeEnums coordinationConfTypeEnums) {
        this.coordinationConfTypeEnums = coordinationConfTypeEnums;
    }

    public Boolean getSetEmpty() {
        return setEmpty;
    }

    public void setSetEmpty(Boolean setEmpty) {
        this.setEmpty = setEmpty;
    }
}
