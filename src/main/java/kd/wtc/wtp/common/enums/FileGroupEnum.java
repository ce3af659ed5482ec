/*
 * The two file groups: leave files, kept in the leave app, and attendance files, kept in the
 * attendance app. Each group has its group page and the page of its files.
 */
package kd.wtc.wtp.common.enums;

/**
 * 档案群组
 */
public enum FileGroupEnum {

    /**
     * 休假档案
     */
    VA("wtp_vafilegroup", "wtp_vafilebase"),
    /**
     * 考勤档案
     */
    ATT("wtp_attfilegroup", "wtp_attfilebase");

    private final String pageId;

    private final String filePageId;

    FileGroupEnum(String pageId, String filePageId) {
        this.pageId = pageId;
        this.filePageId = filePageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFilePageId() {
        return filePageId;
    }
}
