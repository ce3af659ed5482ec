package kd.wtc.wtp.business.quota;

/**
 * 定额明细编码
 */
public class QTLineDetailNumHelper {

    /**
     * @param detailId 明细 ID
     * @return 提示中展示的明细编码
     */
    public static String convertNum(long detailId) {
        return String.valueOf(detailId);
    }
}
